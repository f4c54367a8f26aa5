/*
 * Holds three indexing toggles, each enabled by default.
 */
package com.syderix.sberai.ctxmngr.helper

data class FeatureFlags(
    val useRuntimeIndexing: Boolean = true,
    val useLocalGitignore: Boolean = true,
    val useProjectPathIndexing: Boolean = true,
)
