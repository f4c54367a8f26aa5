/*
 * Finds subagents by listing the .md files in the global and project agents directories and
 * parsing each file's frontmatter into a Subagent, and also creates, deletes and rewrites those
 * files. Nothing is cached: each getter rescans the disk through FileOperations on every call. The
 * enabled list puts global agents first and project agents after them. Reads, writes and deletions
 * report failure by returning null or an empty list, or by logging.
 */
package com.syderix.sberai.subagents.service

import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.syderix.sberai.subagents.model.Subagent
import com.syderix.sberai.subagents.util.SubagentsFrontmatterParser
import com.syderix.sberai.widget.toolWindow.agent.component.diff.FileOperations

import java.nio.file.Files
import java.nio.file.Path

import kotlin.io.path.name
import kotlin.streams.asSequence

/** Service for managing subagents. */
@Service(Service.Level.PROJECT)
class SubagentsService(private val project: Project) {

    /** Returns all subagents that are available for the project. */
    fun getProjectAgents(): List<Subagent> =
        buildList {
            // The project agents directory may be null, and then the result is an empty list.
            project.getProjectAgentsDirectory()?.let { addAll(scanAgentsDirectory(it, Subagent.Type.PROJECT)) }
        }

    /** Returns all global subagents. */
    fun getGlobalAgents(): List<Subagent> =
        scanAgentsDirectory(getGlobalAgentsDirectory(), Subagent.Type.GLOBAL)

    /** Returns all subagents that are enabled for the project. */
    fun getEnabledSubagents(): List<Subagent> = getGlobalAgents() + getProjectAgents()

    /**
     * Returns null when the project has no agents directory. Otherwise it returns a Subagent built
     * from the given name with empty fields, not values parsed from the file.
     */
    fun createProjectAgent(name: String): Subagent? {
        return createAgentFile(
            project.getProjectAgentsDirectory() ?: return null,
            name,
        ).let { path -> Subagent(path, name, "", "", emptyList(), emptyList(), Subagent.Type.PROJECT) }
    }

    fun createGlobalAgent(name: String): Subagent {
        return createAgentFile(getGlobalAgentsDirectory(), name)
            .let { path -> Subagent(path, name, "", "", emptyList(), emptyList(), Subagent.Type.GLOBAL) }
    }

    fun deleteAgent(subagent: Subagent) {
        try {
            // Refreshing before the lookup lets a file created outside the IDE be found. When the
            // file is missing, nothing is done.
            val vFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(subagent.path)
            if (vFile != null) {
                // Close editor.
                FileEditorManager.getInstance(project).closeFile(vFile)

                // Delete file.
                runWriteAction {
                    // The editor is closed first, then the virtual file is deleted inside a write
                    // action, which the platform needs for file system changes.
                    vFile.delete(this)
                }
            }
        } catch (e: Exception) {
            // Errors are logged and not thrown, so callers cannot tell whether the delete
            // succeeded.
            log.warn("Failed to delete subagent: ${subagent.path.fileName}", e)
        }
    }

    /** Write frontmatter to the subagent with default values if it doesn't exist. */
    fun ensureFrontmatter(subagent: Subagent) {
        try {
            val content = FileOperations.readFileContent(subagent.path.toString()) ?: return
            // Only a leading "---" after whitespace counts as frontmatter, and files that already
            // have it are left unchanged.
            val noFrontmatter = !content.trimStart().startsWith("---")
            if (noFrontmatter) {
                val path = subagent.path.toString()
                val newContent = SubagentsFrontmatterParser.update(content, subagent)
                FileOperations.updateExistingFile(project, path, newContent)
            }
        } catch (e: Exception) {
            log.warn("Failed to ensure frontmatter for subagent: ${subagent.path.fileName}", e)
        }
    }

    private fun createAgentFile(dir: Path, name: String): Path {
        Files.createDirectories(dir)
        // For example, "reviewer" becomes "reviewer.md", while "reviewer.md" is kept as it is.
        val fileName = if (name.endsWith(".md")) name else "$name.md"
        val filePath = dir.resolve(fileName)
        // An existing file is never overwritten, so a repeated name returns the existing path.
        if (!Files.exists(filePath)) {
            val initialContent = "---\nname: $name\ndescription: \n---\n\n"
            FileOperations.writeNewFile(project, filePath.toString(), initialContent)
        }
        return filePath
    }

    private fun scanAgentsDirectory(
        dir: Path,
        type: Subagent.Type,
    ): List<Subagent> {
        // A missing directory, or a path that is not a directory, gives an empty list.
        if (!Files.exists(dir) || !Files.isDirectory(dir)) return emptyList()
        // Any error while listing the directory discards the whole scan and returns an empty list.
        return runCatching {
            Files.list(dir).use { pathStream ->
                pathStream
                    .asSequence()
                    .filter { path -> path.name.endsWith(".md") }
                    .mapNotNull { path -> toAgent(path, type) }
                    .toList()
            }
        }.getOrElse { emptyList() }
    }

    private fun toAgent(
        path: Path,
        type: Subagent.Type,
    ): Subagent? {
        // Files that cannot be read are skipped, as are files for which parse returns null,
        // because the caller uses mapNotNull.
        val content = FileOperations.readFileContent(path.toString()) ?: return null
        return SubagentsFrontmatterParser(content).parse(path, type)
    }

    fun updateAgent(subagent: Subagent) {
        // The text passed to update has its frontmatter already stripped. When the file cannot be
        // read, nothing is written.
        val fileContent = subagent.readSubagentPrompt() ?: return
        val newContent = SubagentsFrontmatterParser.update(fileContent, subagent)
        FileOperations.updateExistingFile(project, subagent.path.toString(), newContent)
    }

    companion object {
        fun getInstance(project: Project): SubagentsService = project.service()
    }

    private val log = Logger.getInstance(SubagentsService::class.java)
}
