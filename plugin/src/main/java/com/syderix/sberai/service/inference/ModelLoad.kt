/*
 * Turns a status string into a load level, ignoring case, so that null or unrecognised input
 * becomes UNKNOWN.
 */
package com.syderix.sberai.service.inference

enum class ModelLoad {
    UNKNOWN,
    GREEN,
    YELLOW,
    RED;

    val isDegraded
        get() = this != UNKNOWN && this >= DEGRADED_FROM

    companion object {
        private val DEGRADED_FROM = RED

        fun of(status: String?) =
            when (status?.uppercase()) {
                "GREEN" -> GREEN
                "YELLOW" -> YELLOW
                "RED" -> RED
                else -> UNKNOWN
            }
    }
}
