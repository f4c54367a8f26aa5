/*
 * Holds settings for a session: example strings and instruction text, both empty by default.
 */
package com.syderix.sberai.testgen.api

data class SessionConfig(
    val examples: List<String> = emptyList(),
    val instructions: String = ""
)
