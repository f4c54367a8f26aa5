/*
 * Fixed names for three tools, shared as compile-time string constants.
 */
package com.syderix.sberai.agent

object DeprecatedToolNames {
    const val SUBAGENT_FINISHED = "system_subagent_submit_solution"
    const val FINAL_ANSWER = "final_answer"
    const val REFLECT = "system_reflect"
}
