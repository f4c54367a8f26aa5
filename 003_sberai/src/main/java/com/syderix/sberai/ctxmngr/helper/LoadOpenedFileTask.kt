/*
 * Pairs a key file path with opened tabs, each a path and string.
 */
package com.syderix.sberai.ctxmngr.helper

import java.nio.file.Path

data class LoadOpenedFileTask(val keyFile: Path, val openedTabs: List<Pair<Path, String>>)
