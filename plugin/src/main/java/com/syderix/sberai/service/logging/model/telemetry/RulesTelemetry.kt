/*
 * Sends rule telemetry: settings events for opening the rules page and for creating, opening or
 * deleting a rule, and a chat window event when rules are applied. The per-rule events first
 * convert the Rule through toTelemetryPayload.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.syderix.sberai.rules.model.Rule
import com.syderix.sberai.service.logging.send

internal object RulesTelemetry {
    fun fireOpened() {
        send("settings.rules.opened")
    }

    fun fireNewRule(rule: Rule) {
        send("settings.rules.new_rule", rule.toTelemetryPayload())
    }

    fun fireOpenRule(rule: Rule) {
        send("settings.rules.open_rule", rule.toTelemetryPayload())
    }

    fun fireDeleteRule(rule: Rule) {
        send("settings.rules.delete_rule", rule.toTelemetryPayload())
    }

    /**
     * Unlike the methods above, this takes raw file names and a mode instead of a Rule.
     */
    fun fireRulesApplied(ruleFileNames: List<String>, mode: String) {
        send("chat_window.rules.applied", RulesAppliedEventPayload(ruleFileNames, mode))
    }

    /**
     * Builds the payload from the rule's name and the lowercased name of its type. The old and new
     * values default to null, and no call in this object passes them.
     */
    fun Rule.toTelemetryPayload(oldValue: String? = null, newValue: String? = null) =
        RulesTelemetryEventPayload(
            name = name,
            type = type.name.lowercase(),
            oldValue = oldValue,
            newValue = newValue,
        )
}
