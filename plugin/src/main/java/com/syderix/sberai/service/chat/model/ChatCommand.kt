/*
 * Pairs a command name with a map of named string variables.
 */
package com.syderix.sberai.service.chat.model

data class ChatCommand(
    val name: String,
    val vars: Map<String, String>,
)
