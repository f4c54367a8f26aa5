/*
 * Collects rule markdown files from the user's home directory and the project root, and turns the
 * enabled ones into one prompt block for a chat mode. Scans for both levels build Rule objects
 * through toRule, which reads each file's frontmatter for apply mode and chat mode.
 * getEnabledRules filters those, and buildRulesContent reads each body again with the frontmatter
 * stripped, fills the template and reports telemetry. The create, delete and ensureFrontmatter
 * methods edit these same files on disk or through the IDE's virtual file system.
 */
package com.syderix.sberai.rules.service

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.syderix.sberai.rules.model.Rule
import com.syderix.sberai.rules.util.FrontmatterParser
import com.syderix.sberai.service.logging.model.telemetry.RulesTelemetry
import com.syderix.sberai.widget.toolWindow.agent.component.diff.FileOperations
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.stream.Collectors

/**
 * Registered per project, so each open project gets its own instance bound to its own base path.
 */
@Service(Service.Level.PROJECT)
class RulesService(private val project: Project) {

    private val log = Logger.getInstance(RulesService::class.java)

    companion object {
        private const val RULES_DIR      = ".tellavan/rules"
        private const val AGENTS_FILE    = "AGENTS.md"
        private const val TELLAVAN_FILE  = "TELLAVAN.md"

        // The {fileList} and {rulesContent} placeholders are filled by plain text replacement in
        // buildRulesContent(List).
        private const val RULES_TEMPLATE = """====
USER RULES

The following additional rules are provided by the user as markdown
files (architecture, coding standards, etc.). Follow them as hard
constraints where possible, unless they conflict with higher-priority
safety or tool-usage instructions.

# Rule files:
{fileList}

{rulesContent}

===="""

        fun getInstance(project: Project): RulesService =
            project.getService(RulesService::class.java)
                ?: serviceNotFoundError(project, RulesService::class.java)

        fun getGlobalRulesDirectory(): Path =
            Paths.get(System.getProperty("user.home"), RULES_DIR)
    }

    /**
     * Scans ~/.tellavan/rules/ and returns all .md files as Rule objects.
     */
    fun getGlobalRules(): List<Rule> =
        scanRulesDirectory(getGlobalRulesDirectory(), Rule.Type.GLOBAL)

    /**
     * Scans project root for AGENTS.md, TELLAVAN.md, and .tellavan/rules/.
     * Returns all found project-level rules.
     */
    fun getProjectRules(): List<Rule> {
        // Result order is AGENTS.md, then TELLAVAN.md, then the .tellavan/rules directory entries
        // in whatever order the directory listing yields.
        val result = mutableListOf<Rule>()

        listOf(getAgentsFile(), getTellavanFile()).forEach { file ->
            if (file != null && Files.exists(file)) {
                // A file that fails to read or parse is left out instead of aborting the whole
                // scan.
                runCatching { result.add(file.toRule(Rule.Type.PROJECT)) }
            }
        }

        getProjectRulesDirectory()?.let { dir ->
            result.addAll(scanRulesDirectory(dir, Rule.Type.PROJECT))
        }

        return result
    }

    /**
     * Returns all global and project rules that are always applied
     * and match the given chat mode (or apply to all modes).
     */
    fun getEnabledRules(mode: Rule.ChatMode): List<Rule> =
        (getGlobalRules() + getProjectRules()).filter {
            // A rule needs apply mode ALWAYS and either the requested mode or ALL; for example, a
            // rule with mode ALL passes for every mode.
            it.applyMode == Rule.ApplyMode.ALWAYS && (it.mode == mode || it.mode == Rule.ChatMode.ALL)
        }

    /**
     * Reads all enabled rule files and formats them into the prompt string.
     * Returns null if no rules are enabled.
     */
    fun buildRulesContent(mode: Rule.ChatMode): String? {
        val enabled = getEnabledRules(mode)
        // Telemetry fires only when some rule content was actually produced, naming every enabled
        // rule, including any whose body could not be read.
        return buildRulesContent(enabled).also {
            if (it != null) {
                RulesTelemetry.fireRulesApplied(enabled.map { it.fileName }, mode.name.lowercase())
            }
        }
    }

    /**
     * Builds prompt content from an already-computed list of enabled rules.
     * Reads each rule file once.
     */
    fun buildRulesContent(rules: List<Rule>): String? {
        if (rules.isEmpty()) return null

        // Rules whose file cannot be found or read drop out here, so the file list and the body
        // list stay in step.
        val rulesWithContent = rules
            .mapNotNull { rule ->
                val content = rule.path.readRuleContent() ?: return@mapNotNull null
                rule to content
            }

        if (rulesWithContent.isEmpty()) return null

        // Two rules a.md and b.md give the list "- a.md\n- b.md", and their bodies are joined with
        // a blank line between them.
        val fileList = rulesWithContent.joinToString("\n") { (rule, _) -> "- ${rule.fileName}" }
        val rulesContent = rulesWithContent.joinToString("\n\n") { (rule, content) ->
            "# Rules from ${rule.fileName}:\n$content"
        }
        return RULES_TEMPLATE
            .replace("{fileList}",     fileList)
            .replace("{rulesContent}", rulesContent)
    }

    /**
     * Creates a new project-level rule file and returns it as a Rule.
     */
    fun createProjectRule(name: String): Rule? {
        // Returns null when the project has no base path, since there is then no project rules
        // directory.
        val dir = getProjectRulesDirectory() ?: return null
        return Rule(createRuleFile(dir, name), Rule.Type.PROJECT)
    }

    /**
     * Creates a new global rule file and returns it as a Rule.
     */
    fun createGlobalRule(name: String): Rule {
        val dir = getGlobalRulesDirectory()
        return Rule(createRuleFile(dir, name), Rule.Type.GLOBAL)
    }

    /**
     * Deletes a rule file. Closes the open editor tab if present, then removes the file via VFS.
     */
    fun deleteRule(rule: Rule) {
        try {
            // Refreshing first makes a newly written file visible to the VFS. If no virtual file
            // is found, nothing is closed or deleted.
            LocalFileSystem.getInstance().refreshAndFindFileByNioFile(rule.path)?.let { vf ->
                FileEditorManager.getInstance(project).closeFile(vf)
                // VFS deletion must run inside a write action; the tab is closed beforehand so no
                // editor keeps pointing at a deleted file.
                runWriteAction { vf.delete(this) }
            }
        } catch (e: Exception) {
            log.warn("Failed to delete rule: ${rule.fileName}", e)
        }
    }

    /**
     * Ensures a rule file has frontmatter.
     * If the file has no frontmatter, adds one with apply mode ALWAYS.
     * If it already has frontmatter but missing the 'mode' field, adds it.
     * No-op if the file already has both.
     */
    fun ensureFrontmatter(rule: Rule) {
        try {
            val content = FileOperations.readFileContent(rule.path.toString()) ?: return

            // Only a leading "---" after whitespace counts as frontmatter; a file without one gets
            // apply mode ALWAYS written in.
            val hasFrontmatter = content.trimStart().startsWith("---")
            if (!hasFrontmatter) {
                val fullContent = FrontmatterParser.updateApplyMode(content, Rule.ApplyMode.ALWAYS)
                FileOperations.updateExistingFile(project, rule.path.toString(), fullContent)
            } else {
                // This checks every line of the file for "mode:", ignoring case; if none is found,
                // mode ALL is added.
                val hasMode = content.lines().any { it.trim().startsWith("mode:", ignoreCase = true) }
                if (!hasMode) {
                    val fullContent = FrontmatterParser.updateMode(content, Rule.ChatMode.ALL)
                    FileOperations.updateExistingFile(project, rule.path.toString(), fullContent)
                }
            }
        } catch (e: Exception) {
            log.warn("Failed to ensure frontmatter for rule: ${rule.fileName}", e)
        }
    }

    // ── Private helpers ──────────────────────────────────────────────────────

    private fun Path.toRule(type: Rule.Type): Rule {
        val fullContent = FileOperations.readFileContent(this.toString())
        // An unreadable file or a parser result of null falls back to ALWAYS and ALL, the same
        // values createRuleFile writes.
        val applyMode = fullContent?.let { FrontmatterParser.parse(it) } ?: Rule.ApplyMode.ALWAYS
        val ruleMode = fullContent?.let { FrontmatterParser.parseMode(it) } ?: Rule.ChatMode.ALL
        return Rule(this, type, applyMode, ruleMode)
    }

    private fun createRuleFile(dir: Path, name: String): Path {
        Files.createDirectories(dir)
        // "style" becomes "style.md", while "style.md" is kept as is.
        val filename = if (name.endsWith(".md")) name else "$name.md"
        val file     = dir.resolve(filename)
        // An existing file is returned untouched, so creating a rule with a taken name reuses that
        // file's content.
        if (!Files.exists(file)) {
            val initialContent = "---\napply: always\nmode: all\n---\n\n"
            Files.writeString(file, initialContent)
        }
        return file
    }

    private fun scanRulesDirectory(dir: Path, type: Rule.Type): List<Rule> {
        // A missing path or a plain file yields an empty list rather than an error.
        if (!Files.exists(dir) || !Files.isDirectory(dir)) return emptyList()
        return runCatching {
            // use closes the directory stream; any I/O failure while listing makes the whole scan
            // return an empty list.
            Files.list(dir).use { stream ->
                stream
                    .filter { it.fileName.toString().endsWith(".md") }
                    .map { it.toRule(type) }
                    .collect(Collectors.toList())
            }
        }.getOrDefault(emptyList())
    }

    private fun Path.readRuleContent(): String? = runCatching {
        val vf = LocalFileSystem.getInstance().findFileByNioFile(this) ?: return@runCatching null
        // Text from an open editor document is preferred, so unsaved edits are included. Otherwise
        // the text is loaded from disk with line separators normalized to "\n".
        val fullContent = runReadAction {
            FileDocumentManager.getInstance().getDocument(vf)?.text
                ?: StringUtil.convertLineSeparators(VfsUtilCore.loadText(vf))
        }
        FrontmatterParser.stripFrontmatter(fullContent)
    }.getOrNull()

    private fun getGlobalRulesDirectory(): Path =
        Paths.get(System.getProperty("user.home"), RULES_DIR)

    /**
     * Like the AGENTS.md and TELLAVAN.md lookups below, this is null when the project has no base
     * path.
     */
    private fun getProjectRulesDirectory(): Path? =
        project.basePath?.let { Paths.get(it, RULES_DIR) }

    private fun getAgentsFile(): Path? =
        project.basePath?.let { Paths.get(it, AGENTS_FILE) }

    private fun getTellavanFile(): Path? =
        project.basePath?.let { Paths.get(it, TELLAVAN_FILE) }
}
