/*
 * Tracks agent calls in progress and sends one agent.start and one agent.end telemetry event for
 * each call id. start records a call under its id and sends start only when the id is new. end and
 * fail remove the record and send end with the stored agent, model, run and task ids. clear ends
 * every call still tracked. The concurrent map lets start and end run on different threads.
 */
package com.syderix.sberai.agent

import com.syderix.sberai.client.logging.model.event.AgentPayload
import com.syderix.sberai.service.logging.send
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class AgentTelemetry {

    data class Call(
        val agentId: String,
        val model: String?,
        val runId: String,
        val taskId: String,
        val startedAt: Instant = Instant.now()
    )

    private val runningAgents = ConcurrentHashMap<String, Call>()

    fun start(
        runId: String?,
        taskId: String?,
        callId: String?,
        agentId: String,
        model: String?
    ) {
        /**
         * A call missing any id is never tracked, so a later end for it sends nothing.
         */
        if (callId == null || runId == null || taskId == null) return
        val payload = Call(
            agentId = agentId,
            model = model,
            runId = runId,
            taskId = taskId
        )
        /**
         * putIfAbsent keeps the first record for a repeated id. For example, calling start twice
         * with id c1 sends agent.start once and keeps the first startedAt.
         */
        val isPresent = runningAgents.putIfAbsent(callId, payload) != null
        if (!isPresent) {
            send(
                "agent.start",
                AgentPayload(
                    agentId = agentId,
                    correlationId = taskId,
                    sessionId = runId,
                    model = model
                )
            )
        }
    }

    fun fail(callId: String?) = end(callId)

    fun end(callId: String?) {
        if (callId == null) return
        // Because end removes the record, a second end or fail for the same id finds nothing and
        // sends no event.
        val agent = runningAgents.remove(callId) ?: return
        val payload = AgentPayload(
            agentId = agent.agentId,
            correlationId = agent.taskId,
            sessionId = agent.runId,
            model = agent.model
        )
        send("agent.end", payload)
    }

    fun clear() {
        // Repeats over fresh key snapshots until the map is empty, so calls started during
        // clearing are ended too.
        while (runningAgents.isNotEmpty()) runningAgents.keys.toSet().forEach { end(it) }
    }

}
