/*
 * Holds a resolved skill's content, base directory and file list.
 */
package com.syderix.sberai.skills.service

data class ResolvedSkillCommand(
    val skillName: String,
    val content: String,
    val baseDir: String,
    val files: List<String>,
    val isBuiltIn: Boolean = false
)
