package com.syderix.sberai.agent

import com.intellij.openapi.project.Project
import com.syderix.sberai.subagents.service.SubagentsService

/** The user's subagents for [project]: the global ones, then the project's own. */
fun enabledSubagents(project: Project): List<Subagent> = SubagentsService.getInstance(project).getEnabledSubagents()
