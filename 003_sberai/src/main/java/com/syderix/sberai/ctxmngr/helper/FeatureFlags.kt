/*
 * Three mutable boolean switches, each true unless set otherwise when constructed.
 */
package com.syderix.sberai.ctxmngr.helper

data class FeatureFlags(
    var useRuntimeIndexing: Boolean = true,
    var useLocalGitignore: Boolean = true,
    var useProjectPathIndexing: Boolean = true,
)
