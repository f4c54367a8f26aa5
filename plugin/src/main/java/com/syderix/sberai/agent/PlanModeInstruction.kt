/*
 * Two-valued mode built from a boolean flag: true maps to PLAN, false to CODE.
 */
package com.syderix.sberai.agent

enum class PlanModeInstruction {
    PLAN,
    CODE;

    val isPlan: Boolean
        get() = this == PLAN

    companion object {
        fun from(planMode: Boolean): PlanModeInstruction =
            if (planMode) PLAN else CODE
    }
}
