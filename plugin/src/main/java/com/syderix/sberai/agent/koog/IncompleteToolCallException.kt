package com.syderix.sberai.agent.koog

/**
 * A streamed answer ended inside a tool call; [outOfOutputTokens] is set when the model ran out of output tokens.
 */
class IncompleteToolCallException(message: String, val outOfOutputTokens: Boolean) : RuntimeException(message)
