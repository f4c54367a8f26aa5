/*
 * Identifies a task by attempt number, which also appears in progress titles.
 */
package com.syderix.sberai.testgen.api.task

data class TaskId(val attempt: Int)
