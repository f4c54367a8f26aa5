@file:JvmName("BuiltinSubagentsKt")

package com.syderix.sberai.agent.koog

/**
 * Names of the subagents shipped with the agent itself (defined by `*.md` resources under `agents/`).
 */
const val GENERAL_PURPOSE_AGENT = "general-purpose"

/**
 * Must equal the resource's frontmatter name exactly, case included.
 */
const val EXPLORER_AGENT = "Explore"

const val PLANNER_AGENT = "Plan"

const val IMAGE_RECOGNIZER_AGENT = "image-recognizer"
