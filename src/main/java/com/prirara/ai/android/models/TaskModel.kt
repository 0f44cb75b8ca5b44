/*
 * Server answer carrying the id of a started task.
 */
package com.prirara.ai.android.models

data class TaskModel(var task_id: String = "")
