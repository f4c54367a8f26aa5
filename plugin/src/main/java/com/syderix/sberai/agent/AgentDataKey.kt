package com.syderix.sberai.agent

/**
 * Typed key of an AgentStorage value; keys with the same name are equal.
 */
data class AgentDataKey<T>(val name: String)
