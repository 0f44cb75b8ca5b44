// Stand-in for Google Play services' ApiException (Google Sign-In is not rebuilt): a failed call with its status code.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int, statusMessage: String) : Exception("$statusCode: $statusMessage")
