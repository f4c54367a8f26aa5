package com.syderix.sberai.agent.koog

import java.util.logging.Level
import java.util.logging.Logger

/**
 * Koog engine entry helpers.
 */
object KoogAgent {
    /** Held here so the level set below is not lost when the JUL logger would be garbage collected. */
    private val koogLogger: Logger = Logger.getLogger("ai.koog")

    /** Keeps Koog's per-node and per-call INFO chatter out of the IDE log; warnings and errors still pass. */
    fun turnOffAnnoyingLogger() {
        koogLogger.level = Level.WARNING
    }
}
