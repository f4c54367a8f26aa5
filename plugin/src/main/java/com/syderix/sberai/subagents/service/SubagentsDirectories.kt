package com.syderix.sberai.subagents.service

import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.nio.file.Paths

private const val AGENTS_DIR = ".tellavan/agents"

/** ~/.tellavan/agents, where the user's subagents for every project live. */
fun getGlobalAgentsDirectory(): Path = Paths.get(System.getProperty("user.home"), AGENTS_DIR)

/** The project's .tellavan/agents, or null for a project without a base path. */
fun Project.getProjectAgentsDirectory(): Path? = basePath?.let { Paths.get(it, AGENTS_DIR) }

fun Path.isGlobalAgentPath(): Boolean = toAbsolutePath().normalize().startsWith(getGlobalAgentsDirectory())
