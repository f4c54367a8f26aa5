/*
 * Bundles a key file with opened tabs as path-and-string pairs.
 */
package com.syderix.sberai.ctxmngr.helper

import java.nio.file.Path

data class LoadOpenedFileTask(
    val keyFile: Path,
    val openedTabs: List<Pair<Path, String>>,
)
