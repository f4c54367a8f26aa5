/*
 * Fires the chat window events for plan mode and for agent questions. Each method passes a fixed
 * event name, with no payload, to the shared send function.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.syderix.sberai.service.logging.send

internal object PlanModeTelemetry {

    fun firePlanCreated() {
        send("chat_window.plan.created")
    }

    fun firePlanOpened() {
        send("chat_window.plan.opened")
    }

    fun firePlanConfirmed() {
        send("chat_window.plan.confirmed")
    }

    fun firePlanRejected() {
        send("chat_window.plan.rejected")
    }
    /**
     * The question events use the chat_window.agent prefix, while the events above use
     * chat_window.plan.
     */
    fun fireQuestionShown() {
        send("chat_window.agent.question.shown")
    }

    fun fireQuestionAnswered() {
        send("chat_window.agent.question.answered")
    }

    fun fireQuestionSkipped() {
        send("chat_window.agent.question.skipped")
    }
}
