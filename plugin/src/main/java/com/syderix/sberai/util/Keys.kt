/*
 * Declares typed IntelliJ user-data keys for attaching commit ids as strings.
 */
package com.syderix.sberai.util

import com.intellij.openapi.util.Key

object Keys {
    val COMMIT_ID: Key<String> = Key.create("commitId")
    val CHILD_COMMIT_ID: Key<String> = Key.create("childCommitId")
}
