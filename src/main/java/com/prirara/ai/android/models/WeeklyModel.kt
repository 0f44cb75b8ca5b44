package com.prirara.ai.android.models

/** The weekly event: its dates, theme and the rewards of places 1 to 4. */
data class WeeklyModel(var item: WeeklyItem? = null)

data class WeeklyItem(
    var my_date: String? = null,
    var theme_name: String? = null,
    var num_1: String? = null,
    var num_2: String? = null,
    var num_3: String? = null,
    var num_4: String? = null
)
