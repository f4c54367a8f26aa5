/*
 * The lifecycle states of a tool call, with helpers that tell when a call can no longer move on by
 * itself.
 */
package com.syderix.sberai.agent

enum class ToolCallStatus {
    PREPARING,
    RUNNING,
    AWAITING_APPROVAL,
    SUCCESS,
    FAILED,
    REJECTED;

    /** A finished call: it succeeded, failed or was rejected. */
    val isFinalStatus: Boolean
        get() = this == SUCCESS || this == FAILED || this == REJECTED
}

fun isFinalStatus(status: ToolCallStatus): Boolean = status.isFinalStatus

/**
 * AWAITING_APPROVAL counts here as well, since the call waits on the user.
 */
fun isFinalOrAwaitingApprovalStatus(status: ToolCallStatus): Boolean =
    status.isFinalStatus || status == ToolCallStatus.AWAITING_APPROVAL
