/*
 * Server answer wrapping StyleModel entries; null when the list is absent.
 */
package com.prirara.ai.android.models

data class StyleItemModel(var items: MutableList<StyleModel>? = null)
