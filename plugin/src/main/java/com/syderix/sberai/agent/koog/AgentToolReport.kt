/*
 * Serializable holder for a task report, visible only inside this file.
 */
package com.syderix.sberai.agent.koog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent task_report key decodes as null.
 */
@Serializable
private data class AgentToolReport(
    @SerialName("task_report")
    val taskReport: String? = null,
)
