/*
 * Success holds text for the model and a system flag; NotFound holds a message.
 */
package com.syderix.sberai.skills.service

/** Outcome of [SkillsService.loadSkillContent]. */
sealed class SkillLoadResult {
    data class Success(val resultForModel: String, val isSystem: Boolean) : SkillLoadResult()
    data class NotFound(val message: String) : SkillLoadResult()
}
