// Stand-in for XXPermissions' OnPermissionCallback (not served).
package com.hjq.permissions

interface OnPermissionCallback {
    /** [allGranted] is false when only some of the requested permissions were granted. */
    fun onGranted(permissions: MutableList<String>, allGranted: Boolean)
    /** [doNotAskAgain]: the system will not show the request dialog again for one of them. */
    fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean)
}
