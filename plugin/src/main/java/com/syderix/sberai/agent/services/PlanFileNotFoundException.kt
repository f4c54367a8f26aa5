/*
 * Tool-call failure for a missing plan file. Its detail message tells the model to create that
 * file before it leaves plan mode.
 */
package com.syderix.sberai.agent.services

import com.syderix.sberai.widget.TellaVanBundle

class PlanFileNotFoundException(planPath: String) : ToolCallException(
    displayMessage = TellaVanBundle.message("giga.code.agent.tool.plan.not_found"),
    message = "Plan file does not exist at $planPath. You must create the plan file first using write_file or edit tool before exiting plan mode.",
)
