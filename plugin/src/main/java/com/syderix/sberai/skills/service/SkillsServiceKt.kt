package com.syderix.sberai.skills.service

import java.nio.file.Path

/**
 * Returns `true` if this path is under the global skills directory.
 */
fun Path.isGlobalSkillPath(): Boolean = startsWith(SkillsService.globalSkillsDirectory)
