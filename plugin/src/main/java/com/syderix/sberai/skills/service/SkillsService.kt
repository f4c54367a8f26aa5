package com.syderix.sberai.skills.service

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.syderix.sberai.agent.prompt.ResponsePrompts
import com.syderix.sberai.skills.model.Skill
import com.syderix.sberai.skills.util.SkillFrontmatterParser
import com.syderix.sberai.widget.toolWindow.agent.component.diff.FileOperations
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.streams.asSequence

/**
 * Project-level [Service] that discovers, manages, and resolves skills.
 *
 * Skills are SKILL.md files with YAML frontmatter stored in three scopes:
 * - **Global**: `~/.tellavan/skills/`
 * - **System**: `~/.tellavan/skills/.system/`
 * - **Project**: `<project>/.tellavan/skills/`
 */
@Service(Service.Level.PROJECT)
class SkillsService(private val project: Project) {

    private val log = Logger.getInstance(SkillsService::class.java)

    companion object {
        fun getInstance(project: Project): SkillsService = project.service<SkillsService>()

        const val SKILLS_DIR = ".tellavan/skills"
        const val SYSTEM_SKILLS_DIR = ".system"
        const val SKILL_FILE = "SKILL.md"

        // Recomputed on every access from the current `user.home`.
        val globalSkillsDirectory: Path
            get() = Paths.get(System.getProperty("user.home"), SKILLS_DIR)

        val systemSkillsDirectory: Path
            get() = globalSkillsDirectory.resolve(SYSTEM_SKILLS_DIR)
    }

    /** Returns skills from the global directory (`~/.tellavan/skills/`). */
    fun getGlobalSkills(): List<Skill> {
        return scanSkillsDirectory(globalSkillsDirectory, Skill.Type.GLOBAL)
    }

    /** Returns skills from the project directory (`<project>/.tellavan/skills/`). */
    fun getProjectSkills(): List<Skill> {
        val projectDir = getProjectSkillsDirectory() ?: return emptyList()
        return scanSkillsDirectory(projectDir, Skill.Type.PROJECT)
    }

    /** Returns skills from the system directory (`~/.tellavan/skills/.system/`). */
    fun getSystemSkills(): List<Skill> {
        return scanSkillsDirectory(systemSkillsDirectory, Skill.Type.SYSTEM)
    }

    /** Returns all skills (project + global + system), deduplicated with priority: project > global > system. */
    fun getAllSkills(): List<Skill> {
        val global = getGlobalSkills()
        val project = getProjectSkills()
        val system = getSystemSkills()
        val projectNames = project.map { it.name }.toSet()
        // System skills are shadowed by both project and global names. For example, with "lint" in
        // all three scopes only the project copy remains.
        val userNames = projectNames + global.map { it.name }.toSet()
        // Names are compared exactly here, so "Deploy" and "deploy" both stay. Case-insensitive
        // lookups then return whichever comes first: project, then global, then system.
        return project + global.filter { it.name !in projectNames } + system.filter { it.name !in userNames }
    }

    /**
     * Looks up a skill by name (case-insensitive).
     *
     * @return the matching [Skill], or `null` if not found
     */
    fun getSkillByName(name: String): Skill? {
        return getAllSkills().find { it.name.equals(name, ignoreCase = true) }
    }

    /**
     * Resolves a slash command (e.g. `/commit args`) to a [ResolvedSkillCommand].
     *
     * @param text the raw input text starting with `/`
     * @return resolved command or `null` if no matching skill found
     */
    fun resolveSlashCommand(text: String): ResolvedSkillCommand? {
        if (!text.startsWith("/")) return null
        // For "/commit fix typo", everything before the first space is taken, giving "commit".
        val name = text.removePrefix("/").substringBefore(" ").trim()
        val skill = getSkillByName(name) ?: return null
        // A skill that is not user-invocable is reported the same as an unknown name.
        if (!skill.userInvocable) return null
        val content = getSkillContent(skill) ?: return null
        return buildResolvedCommand(skill, content)
    }

    /** Reads SKILL.md content without frontmatter. For SYSTEM skills, refreshes from bundled cache first. */
    fun getSkillContent(skill: Skill): String? {
        // Any failure, including a failed restore, yields null rather than an exception.
        return runCatching {
            if (skill.type == Skill.Type.SYSTEM) {
                // System skills are rewritten from the bundled copy before every read. Local edits
                // to them therefore do not survive.
                BuiltInSkillsManager.restoreSkill(skill.directoryName)
            }
            val vf = LocalFileSystem.getInstance().findFileByNioFile(skill.path)
                ?: return@runCatching null
            // Unsaved editor text wins over the file on disk. Disk text is normalized to `\n`
            // separators, so both paths strip frontmatter the same way.
            val fullContent = runReadAction {
                FileDocumentManager.getInstance().getDocument(vf)?.text
                    ?: StringUtil.convertLineSeparators(VfsUtilCore.loadText(vf))
            }
            SkillFrontmatterParser.stripFrontmatter(fullContent)
        }.getOrNull()
    }

    /** Creates a new project-level skill directory and `SKILL.md` file. */
    fun createProjectSkill(name: String): Skill? {
        val projectDir = getProjectSkillsDirectory() ?: return null
        return createSkillDir(projectDir, name, Skill.Type.PROJECT)
    }

    /** Creates a new global skill directory and `SKILL.md` file. */
    fun createGlobalSkill(name: String): Skill {
        return createSkillDir(globalSkillsDirectory, name, Skill.Type.GLOBAL)
    }

    /** Deletes a skill's directory, closes its open editor, and refreshes VFS. */
    fun deleteSkill(skill: Skill) {
        try {
            val skillDir = skill.path.parent
            val vf = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(skill.path)
            // The editor is closed before the files go, so no open tab points at a deleted file.
            if (vf != null) FileEditorManager.getInstance(project).closeFile(vf)

            runWriteAction {
                // Refreshing first lets the VFS see a directory created outside the IDE. If it is
                // absent, nothing is deleted.
                LocalFileSystem.getInstance().refreshAndFindFileByNioFile(skillDir)?.let { dir ->
                    dir.children.forEach { it.delete(this) }
                    dir.delete(this)
                }
            }
        } catch (e: Exception) {
            // Delete failures are only logged, and the caller gets no signal.
            log.warn("Failed to delete skill: ${skill.name}", e)
        }
    }

    /**
     * Adds YAML frontmatter to a skill file that doesn't have it.
     */
    fun ensureFrontmatter(skill: Skill) {
        try {
            val content = FileOperations.readFileContent(skill.path.toString()) ?: return
            // Leading whitespace is ignored, and any file starting with "---" counts as having
            // frontmatter.
            val hasFrontmatter = content.trimStart().startsWith("---")
            if (!hasFrontmatter) {
                val frontmatter = SkillFrontmatterParser.buildFrontmatter(skill.name, skill.description)
                val newContent = frontmatter + content
                FileOperations.updateExistingFile(project, skill.path.toString(), newContent)
            }
        } catch (e: Exception) {
            log.warn("Failed to ensure frontmatter for skill: ${skill.name}", e)
        }
    }

    /**
     * Loads the content of a skill by name for model-initiated invocation via the Skill tool.
     *
     * Searches skills that are model-invocable (not disable-model-invocation).
     *
     * @param name skill name (case-insensitive)
     * @return [SkillLoadResult.Success] with [ResponsePrompts]-formatted XML wrapper,
     *         or [SkillLoadResult.NotFound] with available skill names
     */
    fun loadSkillContent(name: String): SkillLoadResult {
        val allSkills = getAllSkills()
        // A disabled skill is skipped even when its name matches, so it reads as not found.
        val skill = allSkills.find {
            it.name.equals(name, ignoreCase = true) &&
                    !it.disableModelInvocation
        }

        if (skill == null) {
            // Only model-invocable names are offered, so disabled skills are never advertised.
            val available = allSkills.filter { !it.disableModelInvocation }.joinToString(", ") { it.name }
            return SkillLoadResult.NotFound("Skill '$name' not found. Available: $available")
        }

        // Unreadable content still succeeds, with an empty body.
        val content = getSkillContent(skill) ?: ""
        return SkillLoadResult.Success(
            resultForModel = ResponsePrompts.formatSkill(buildResolvedCommand(skill, content)),
            isSystem = skill.type == Skill.Type.SYSTEM,
        )
    }

    private fun buildResolvedCommand(skill: Skill, content: String): ResolvedSkillCommand {
        return ResolvedSkillCommand(
            skillName = skill.name,
            content = content,
            baseDir = skill.path.parent.toString(),
            files = listSkillFiles(skill).map { it.fileName.toString() },
            isBuiltIn = skill.type == Skill.Type.SYSTEM,
        )
    }

    /**
     * Lists files in the skill directory (excluding SKILL.md), up to [limit].
     */
    fun listSkillFiles(skill: Skill, limit: Int = 10): List<Path> {
        val dir = skill.path.parent
        if (!Files.exists(dir) || !Files.isDirectory(dir)) return emptyList()
        return runCatching {
            // Listing order comes from the file system, so which files fill the limit is not
            // fixed. The stream is closed by `use`.
            Files.list(dir).use { stream ->
                stream.asSequence()
                    .filter { it.fileName.toString() != SKILL_FILE }
                    .take(limit)
                    .toList()
            }
        }.getOrElse { emptyList() }
    }

    /** Creates a skill directory with `SKILL.md` and returns the resulting [Skill]. */
    private fun createSkillDir(parentDir: Path, name: String, type: Skill.Type): Skill {
        val skillDir = parentDir.resolve(name)
        // An existing directory is reused. Errors here propagate to the caller, which for global
        // skills means no null result.
        Files.createDirectories(skillDir)

        val skillFile = skillDir.resolve(SKILL_FILE)
        // An existing SKILL.md is kept as is and never overwritten.
        if (!Files.exists(skillFile)) {
            val initialContent = SkillFrontmatterParser.buildFrontmatter(name, "") + "\n"
            Files.writeString(skillFile, initialContent)
        }

        // The file is read back so the returned Skill reflects its real frontmatter, including a
        // pre-existing one.
        val content = FileOperations.readFileContent(skillFile.toString())
        return buildSkill(content, name, skillFile, type)
    }

    /** Scans a single directory for skill subdirectories containing `SKILL.md`. */
    private fun scanSkillsDirectory(dir: Path, type: Skill.Type): List<Skill> {
        if (!Files.exists(dir) || !Files.isDirectory(dir)) return emptyList()

        return runCatching {
            // Scans one level deep, and the subdirectory name becomes the fallback skill name. Any
            // I/O failure empties the whole scope instead of propagating.
            Files.list(dir).use { stream ->
                stream.asSequence()
                    .filter { Files.isDirectory(it) }
                    .mapNotNull { skillDir ->
                        val skillFile = skillDir.resolve(SKILL_FILE)
                        // Subdirectories without SKILL.md are skipped. This is what keeps
                        // `.system` from appearing as a global skill, unless it holds its own
                        // SKILL.md.
                        if (!Files.exists(skillFile)) return@mapNotNull null
                        val content = FileOperations.readFileContent(skillFile.toString())
                        buildSkill(content, skillDir.fileName.toString(), skillFile, type)
                    }
                    .toList()
            }
        }.getOrElse { emptyList() }
    }

    /** Parses [content] frontmatter into a [Skill], falling back to [defaultName]. */
    private fun buildSkill(content: String?, defaultName: String, path: Path, type: Skill.Type): Skill {
        val fm = content?.let { SkillFrontmatterParser.parseAll(it) }
        // With no content or no frontmatter, the directory name is the name and the skill is
        // user-invocable and model-invocable.
        val name = fm?.name ?: defaultName
        val description = fm?.description ?: ""
        return Skill(
            name = name,
            description = description,
            path = path,
            type = type,
            userInvocable = fm?.userInvocable ?: true,
            disableModelInvocation = fm?.disableModelInvocation ?: false,
        )
    }

    private fun getProjectSkillsDirectory(): Path? {
        // A project without a base path has no project scope.
        val basePath = project.basePath ?: return null
        return Paths.get(basePath, SKILLS_DIR)
    }
}
