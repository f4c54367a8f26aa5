/*
 * Walks the changes in order and, for each, appends a git-style header, the old and new file lines
 * and hunks from JGit's histogram diff of the before and after texts. Paths are taken relative to
 * the file's repository root, or to the project base path when no repository is found. Once the
 * text passes the limit, the output is cut and ends with a truncation marker.
 */
package com.syderix.sberai.vcs

import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change
import java.io.ByteArrayOutputStream
import java.io.File
import org.eclipse.jgit.diff.DiffAlgorithm
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator

/** The changes being committed as one unified diff, paths relative to their repository root. */
object CommitChangesDiff {
    /** Longer diffs are cut here, so the prompt stays within the model's context. */
    private const val MAX_CHARS = 60_000

    fun build(project: Project, changes: List<Change>): String {
        val manager = VcsRepositoryManager.getInstance(project)
        // Falls back to the project base path, and to the raw path when the project has none
        // either.
        fun pathOf(file: FilePath): String {
            val root = manager.getRepositoryForFile(file, true)?.root?.path ?: project.basePath
            return root?.let { File(file.path).relativeTo(File(it)).invariantSeparatorsPath } ?: file.path
        }
        val out = StringBuilder()
        for (change in changes) {
            val before = change.beforeRevision
            val after = change.afterRevision
            // A change with neither revision is skipped; the !! below then holds, since at least
            // one side is non-null.
            val oldPath = (before ?: after)?.file?.let(::pathOf) ?: continue
            val newPath = (after ?: before)!!.file.let(::pathOf)
            // A missing side or null content counts as empty text, so every line of a new or
            // deleted file shows as added or removed.
            val a = before?.content.orEmpty()
            val b = after?.content.orEmpty()
            // An unchanged file (e.g. only its mode changed) adds nothing.
            if (a == b && oldPath == newPath) continue
            out.append("diff --git a/$oldPath b/$newPath\n")
            // Only moves add extra lines; a plain modification adds none.
            when (change.type) {
                Change.Type.NEW -> out.append("new file\n")
                Change.Type.DELETED -> out.append("deleted file\n")
                Change.Type.MOVED -> out.append("rename from $oldPath\nrename to $newPath\n")
                Change.Type.MODIFICATION -> {}
            }
            // /dev/null marks the side that does not exist, as git does for new and deleted files.
            out.append("--- ").append(if (before == null) "/dev/null" else "a/$oldPath").append('\n')
            out.append("+++ ").append(if (after == null) "/dev/null" else "b/$newPath").append('\n')
            val ra = RawText(a.toByteArray())
            val rb = RawText(b.toByteArray())
            val edits = DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM).diff(RawTextComparator.DEFAULT, ra, rb)
            val hunks = ByteArrayOutputStream()
            // The formatter writes only the hunks, with its default of three context lines.
            DiffFormatter(hunks).use { it.format(edits, ra, rb) }
            out.append(hunks.toString(Charsets.UTF_8))
            // Checked after each whole file, so the cut can land inside a hunk: 59,000 chars plus
            // a 3,000-char file gives 62,000, cut to 60,000 plus the marker.
            if (out.length > MAX_CHARS) return out.substring(0, MAX_CHARS) + "\n... (diff truncated)\n"
        }
        return out.toString()
    }
}
