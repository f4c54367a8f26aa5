/*
 * Feeds CommitChangesDiff.build hand-made changes and compares its unified-diff text with an exact
 * expected string. Revisions are anonymous ContentRevision objects whose path is the project's
 * base path plus a relative name; the expected headers show only the relative part. A change with
 * a null before revision is a new file, one with a null after revision is a deleted file, and one
 * with different paths is a rename.
 */
package com.syderix.sberai.vcs

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.history.VcsRevisionNumber
import com.syderix.sberai.Standin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The diff a commit message is generated from. */
class CommitChangesDiffTest {
    @Test
    fun `new, deleted and renamed files get their headers, unchanged ones are left out, a long diff is cut`() {
        Standin.app(Standin.backend())
        val project = Standin.openProject()
        fun rev(path: String, text: String) = object : ContentRevision {
            override val content = text
            override val file = object : FilePath { override val path = "${project.basePath}/$path" }
            override val revisionNumber = object : VcsRevisionNumber { override fun asString() = "1" }
        }
        // Same.kt has equal content on both sides, so the expected output has no section for it.
        val diff = CommitChangesDiff.build(project, listOf(
            Change(null, rev("src/New.kt", "a\n")), Change(rev("Same.kt", "e\n"), rev("Same.kt", "e\n")),
            Change(rev("Old.kt", "b\n"), null), Change(rev("A.kt", "c\n"), rev("B.kt", "c\nd\n")),
        ))
        assertEquals("diff --git a/src/New.kt b/src/New.kt\nnew file\n--- /dev/null\n+++ b/src/New.kt\n@@ -0,0 +1 @@\n+a\n" +
            "diff --git a/Old.kt b/Old.kt\ndeleted file\n--- a/Old.kt\n+++ /dev/null\n@@ -1 +0,0 @@\n-b\n" +
            "diff --git a/A.kt b/B.kt\nrename from A.kt\nrename to B.kt\n--- a/A.kt\n+++ b/B.kt\n@@ -1 +1,2 @@\n c\n+d\n", diff)

        val long = CommitChangesDiff.build(project, listOf(Change(null, rev("Big.kt", "line\n".repeat(20_000)))))
        // 20,000 copies of "line\n" come to 100,000 characters plus headers, so the output is cut
        // to exactly 60,000 characters and the marker is appended.
        assertTrue(long.endsWith("\n... (diff truncated)\n") && long.length == 60_000 + "\n... (diff truncated)\n".length)
    }
}
