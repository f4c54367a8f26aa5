/*
 * Pairs a task's Output with the Steps value chosen to follow it.
 */
package com.syderix.sberai.testgen.api.task

import com.syderix.sberai.testgen.api.Output

data class TaskResult(val output: Output, val next: Steps)
