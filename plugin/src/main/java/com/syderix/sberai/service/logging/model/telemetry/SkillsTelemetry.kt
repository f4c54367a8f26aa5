/*
 * Emits telemetry for the skills settings screen through send. Opening the screen sends only an
 * event name. Creating, opening or deleting a skill also sends a payload holding the skill's name
 * and type.
 */
package com.syderix.sberai.service.logging.model.telemetry

import com.syderix.sberai.service.logging.send
import com.syderix.sberai.skills.model.Skill

object SkillsTelemetry {

    fun fireOpened() {
        send("settings.skills.opened")
    }

    fun fireNewSkill(skill: Skill) {
        send(
            name = "settings.skills.new_skill",
            payload = skill.toTelemetryPayload()
        )
    }

    fun fireOpenSkill(skill: Skill) {
        send(
            name = "settings.skills.open_skill",
            payload = skill.toTelemetryPayload()
        )
    }

    fun fireDeleteSkill(skill: Skill) {
        send(
            name = "settings.skills.delete_skill",
            payload = skill.toTelemetryPayload()
        )
    }

    /**
     * The type goes out as its name in lower case, so a type named ABC is sent as abc.
     */
    private fun Skill.toTelemetryPayload() =
        SkillsTelemetryEventPayload(
            name = this.name,
            type = this.type.name.lowercase()
        )
}
