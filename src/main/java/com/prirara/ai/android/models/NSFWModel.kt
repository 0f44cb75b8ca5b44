/*
 * Server answer wrapping a list of strings; empty by default.
 */
package com.prirara.ai.android.models

data class NSFWModel(var items: ArrayList<String> = arrayListOf())
