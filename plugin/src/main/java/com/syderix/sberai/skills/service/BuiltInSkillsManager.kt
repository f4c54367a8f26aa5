package com.syderix.sberai.skills.service

import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.service.settings.model.Feature
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Keeps the skills bundled with the plug-in (resources `/skills/<dir>/SKILL.md`) in the system
 * skills directory `~/.tellavan/skills/.system/`: written while their features are on, removed otherwise.
 */
object BuiltInSkillsManager {

    private val log = Logger.getInstance(BuiltInSkillsManager::class.java)

    private const val SKILL_FILE = "SKILL.md"

    /** Bundled skill directory names with the feature that enables each. */
    private val builtInSkills = mapOf("secure-coding" to Feature.SECURE_CODING_SKILL)

    private val systemSkillsDirectory: Path
        get() = Paths.get(System.getProperty("user.home"), ".tellavan/skills/.system")

    @Synchronized
    fun syncBuiltInSkills() {
        val skillsEnabled = Feature.SKILLS.isEnabled()
        builtInSkills.forEach { (directoryName, feature) ->
            runCatching {
                if (skillsEnabled && feature.isEnabled()) restoreSkill(directoryName)
                else removeSkill(directoryName)
            }.onFailure { log.warn("Failed to sync built-in skill '$directoryName'", it) }
        }
    }

    /** Rewrites a built-in skill from its bundled copy; other directory names are left alone. */
    @Synchronized
    fun restoreSkill(directoryName: String) {
        if (directoryName !in builtInSkills) return
        val bytes = javaClass.getResourceAsStream("/skills/$directoryName/$SKILL_FILE")?.use { it.readBytes() }
        if (bytes == null) {
            log.warn("Built-in skill '$directoryName' is not bundled")
            return
        }
        val target = systemSkillsDirectory.resolve(directoryName).resolve(SKILL_FILE)
        if (Files.exists(target) && Files.readAllBytes(target).contentEquals(bytes)) return
        Files.createDirectories(target.parent)
        Files.write(target, bytes)
    }

    private fun removeSkill(directoryName: String) {
        val dir = systemSkillsDirectory.resolve(directoryName)
        if (!Files.exists(dir)) return
        Files.walk(dir).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    }
}
