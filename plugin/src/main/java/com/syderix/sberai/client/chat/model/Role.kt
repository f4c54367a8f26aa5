/*
 * Message authors, each carrying a lowercase label string.
 */
package com.syderix.sberai.client.chat.model

enum class Role(val label: String) { USER("user"), ASSISTANT("assistant") }
