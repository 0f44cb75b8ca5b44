/*
 * Holds a tab's title and its selected and unselected icon resource ids, and returns them
 * unchanged to the tab layout through CustomTabEntity.
 */
package com.prirara.ai.android.entity

import com.flyco.tablayout.listener.CustomTabEntity

class TabEntity(
    private val title: String,
    private val selectedIcon: Int,
    private val unselectedIcon: Int
) : CustomTabEntity {
    override fun getTabTitle() = title
    override fun getTabSelectedIcon() = selectedIcon
    override fun getTabUnselectedIcon() = unselectedIcon
}
