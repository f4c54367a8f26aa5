/*
 * Describes one skill: its name, description, file path, scope and invocation flags.
 */
package com.syderix.sberai.skills.model

import java.nio.file.Path

data class Skill(
    val name: String,
    val description: String,
    val path: Path,
    val type: Type,
    val userInvocable: Boolean = true,
    val disableModelInvocation: Boolean = false
) {
    enum class Type {
        GLOBAL, PROJECT, SYSTEM
    }

    /**
     * This is the folder holding the skill file, computed once; /x/foo/SKILL.md gives "foo".
     */
    val directoryName: String by lazy {
        path.parent.fileName.toString()
    }
}
