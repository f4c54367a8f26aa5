// Stand-in for the IntelliJ Platform: a git repository read with JGit.
package git4idea.repo

import com.intellij.dvcs.repo.Repository
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.AbstractVcs
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.history.VcsRevisionNumber
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.WorkingTreeIterator
import org.eclipse.jgit.treewalk.filter.PathFilter

class GitRepository(override val project: Project, override val root: VirtualFile) : Repository {
    /**
     * This is a plain AbstractVcs named Git, unlike the IntelliJ Platform, where the repository's
     * VCS is the Git plug-in's own GitVcs.
     */
    override val vcs: AbstractVcs = AbstractVcs(project, "Git")
    private val rootDir = File(root.path)

    private val jgit by lazy { FileRepositoryBuilder().findGitDir(rootDir).setMustExist(true).build() }

    private fun <T> open(block: (org.eclipse.jgit.lib.Repository) -> T): T = synchronized(this) { block(jgit) }

    override val currentBranchName: String?
        get() = runCatching { open { r -> r.fullBranch?.takeIf { it.startsWith("refs/heads/") }?.removePrefix("refs/heads/") } }.getOrNull()

    /** Whether git ignores the file at [path] (or one of its folders). */
    fun isIgnored(path: String): Boolean {
        val rel = File(path).absoluteFile.relativeTo(rootDir.absoluteFile).invariantSeparatorsPath
        if (rel.isEmpty() || rel.startsWith("..")) return false
        if (rel == ".git" || rel.startsWith(".git/")) return true
        return runCatching {
            open { r ->
                TreeWalk(r).use { tw ->
                    tw.addTree(FileTreeIterator(r))
                    tw.filter = PathFilter.create(rel)
                    while (tw.next()) {
                        if (tw.getTree(0, WorkingTreeIterator::class.java)?.isEntryIgnored == true) return@open true
                        if (tw.pathString == rel) break
                        if (tw.isSubtree) tw.enterSubtree()
                    }
                    false
                }
            }
        }.getOrDefault(false)
    }

    /** The changes staged in the index against HEAD, as the commit dialog lists them. */
    fun stagedChanges(): List<Change> = open { r ->
        fun rev(path: String, id: org.eclipse.jgit.lib.AbbreviatedObjectId) = object : ContentRevision {
            override val content = String(r.open(id.toObjectId()).bytes, Charsets.UTF_8)
            override val file = object : FilePath { override val path = File(rootDir, path).path }
            override val revisionNumber = object : VcsRevisionNumber { override fun asString() = id.name() }
        }
        Git.wrap(r).diff().setCached(true).call().map { d ->
            Change(
                if (d.changeType == DiffEntry.ChangeType.ADD) null else rev(d.oldPath, d.oldId),
                if (d.changeType == DiffEntry.ChangeType.DELETE) null else rev(d.newPath, d.newId),
            )
        }
    }

    /** Commits the index with [message]; returns the new commit's hash. */
    fun commit(message: String): String = open { r -> Git.wrap(r).commit().setMessage(message).call().name }

    /** The newest [count] commits reachable from HEAD: (parent hashes, full message). */
    fun readLog(count: Int): List<Pair<List<String>, String>> = open { r ->
        val head = r.resolve("HEAD") ?: return@open emptyList()
        RevWalk(r).use { walk ->
            walk.markStart(walk.parseCommit(head))
            walk.asSequence().take(count).map { c -> c.parents.map { it.name } to c.fullMessage }.toList()
        }
    }
}

class GitRepositoryManager(private val project: Project) {
    /** The repository holding the project folder, and those in its sub-folders up to two levels down. */
    val repositories: List<GitRepository> by lazy {
        // The list is built once by looking on disk for .git entries: in the nearest folder
        // holding the project folder, and in folders up to two levels below it, skipping
        // node_modules. The IDE takes its repositories from the project's VCS mappings, and
        // repositories created later are never added here.
        val base = project.basePath?.let { File(it).absoluteFile } ?: return@lazy emptyList()
        val dirs = LinkedHashSet<File>()
        generateSequence(base) { it.parentFile }.firstOrNull { File(it, ".git").exists() }?.let { dirs.add(it) }
        base.walkTopDown().maxDepth(2).onEnter { it.name != ".git" && it.name != "node_modules" }
            .filter { it.isDirectory && File(it, ".git").exists() }.forEach { dirs.add(it) }
        val lfs = LocalFileSystem.getInstance()
        dirs.mapNotNull { d -> lfs.findFileByPath(d.path)?.let { GitRepository(project, it) } }
    }

    /** The innermost repository holding [path]. */
    fun getRepositoryForPath(path: String): GitRepository? {
        val file = File(path).absoluteFile
        return repositories.filter { file.startsWith(File(it.root.path).absoluteFile) }.maxByOrNull { it.root.path.length }
    }

    companion object {
        @JvmStatic fun getInstance(project: Project): GitRepositoryManager = project.service()
    }
}
