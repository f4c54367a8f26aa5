package com.syderix.sberai.agent.task

/** Optional sink that receives streamed output as an agent task produces it. */
interface AgentTaskOutput {
    /**
     * text is the whole answer collected so far; delta is only the newly added part.
     */
    suspend fun onText(text: String, delta: String)
}
