/*
 * Tools the model calls to list, read, search and change project files. Each tool holds the shared
 * AgentToolSession, passes its decoded arguments to the session's ToolServiceImpl and turns the
 * answer into text for the model, mostly through ResponsePrompts. The two writing tools resolve
 * the path first and call session.checkWrite before touching disk, so in plan mode only the plan
 * file can change. Listings and searches share the format helper, and glob and grep_search share
 * the MAX_FILES cap.
 */
package com.syderix.sberai.agent.koog.tools

import ai.koog.agents.core.tools.annotations.LLMDescription
import ai.koog.serialization.typeToken
import com.syderix.sberai.agent.koog.Edit
import com.syderix.sberai.agent.koog.GlobToolArgs
import com.syderix.sberai.agent.koog.SearchFilesToolArgs
import com.syderix.sberai.agent.prompt.ResponsePrompts
import com.syderix.sberai.agent.services.FileOperationException
import com.syderix.sberai.agent.services.FileSearchResult
import com.syderix.sberai.agent.services.IncorrectDiffException
import com.syderix.sberai.agent.services.NonUniqueSearchException
import com.syderix.sberai.widget.TellaVanBundle
import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Most entries a listing or search returns before it is cut short. */
private const val MAX_FILES = 500

/**
 * Counts non-overlapping occurrences, because the scan resumes after the end of each match:
 * "aaaa".occurrences("aa") is 2, not 3. An empty part returns 0 at once; otherwise indexOf("")
 * would match at every position and the loop would never end.
 */
private fun String.occurrences(part: String): Int {
    if (part.isEmpty()) return 0
    var count = 0
    var at = indexOf(part)
    while (at >= 0) { count++; at = indexOf(part, at + part.length) }
    return count
}

/**
 * didHitLimit lets the formatter tell the model that the list was cut short.
 */
private fun FileSearchResult.format() = ResponsePrompts.formatFilesList(files, didHitLimit)

@Serializable
data class ListDirectoryArgs(
    @property:LLMDescription("The directory to list, relative to the project root or absolute")
    val path: String,
    @property:LLMDescription("Glob patterns of entry names to leave out")
    val ignore: List<String>? = null,
)

class ListDirectoryTool(private val session: AgentToolSession) : TellaVanTool<ListDirectoryArgs>(
    typeToken<ListDirectoryArgs>(), "list_directory",
    "Lists the files and folders (folders end with '/') directly inside a directory of the project.",
) {
    // A directory listing is not capped by MAX_FILES; the ignore globs are matched against entry
    // names by the service.
    override suspend fun execute(args: ListDirectoryArgs): String = session.service.listFiles(args.path, args.ignore).format()
}

@Serializable
data class ReadFileArgs(
    @property:LLMDescription("The file to read, relative to the project root or absolute")
    @SerialName("file_path")
    val filePath: String,
    @property:LLMDescription("Zero-based line to start reading from")
    val offset: Int? = null,
    @property:LLMDescription("Number of lines to read")
    val limit: Int? = null,
)

class ReadFileTool(private val session: AgentToolSession) : TellaVanTool<ReadFileArgs>(
    typeToken<ReadFileArgs>(), "read_file",
    "Reads a text file of the project, whole or the lines from offset (zero-based) on, at most limit of them.",
) {
    /**
     * Offset and limit go to the formatter as well, so the reply can describe which slice of the
     * file it holds.
     */
    override suspend fun execute(args: ReadFileArgs): String = ResponsePrompts.readFileResult(
        args.filePath, session.service.readFile(args.filePath, args.offset, args.limit), args.offset, args.limit,
    )
}

class GlobTool(private val session: AgentToolSession) : TellaVanTool<GlobToolArgs>(
    typeToken<GlobToolArgs>(), "glob",
    "Finds the project files whose path (relative to the search directory) matches a glob pattern such as **/*.kt.",
) {
    /**
     * A missing path becomes "", which resolve maps to the project root.
     */
    override suspend fun execute(args: GlobToolArgs): String = session.service.glob(args.path.orEmpty(), args.pattern, MAX_FILES).format()
}

class GrepSearchTool(private val session: AgentToolSession) : TellaVanTool<SearchFilesToolArgs>(
    typeToken<SearchFilesToolArgs>(), "grep_search",
    "Finds the project files whose content matches a Java regular expression; returns the matching file paths.",
) {
    /**
     * When the model gives no limit, MAX_FILES applies; the optional glob narrows which files are
     * searched at all.
     */
    override suspend fun execute(args: SearchFilesToolArgs): String = session.service.grep(
        args.path.orEmpty(), args.pattern, args.glob, args.caseInsensitive, args.multiline, args.limit ?: MAX_FILES,
    ).format()
}

@Serializable
data class SemanticSearchArgs(
    @property:LLMDescription("What to look for, in natural language")
    val query: String,
    @property:LLMDescription("Most results to return. Default: 10")
    val k: Int = 10,
    @property:LLMDescription("Least similarity (0..1) of a result. Default: 0.5")
    @SerialName("similarity_threshold")
    val similarityThreshold: Double = 0.5,
)

class SemanticSearchTool(private val session: AgentToolSession) : TellaVanTool<SemanticSearchArgs>(
    typeToken<SemanticSearchArgs>(), "semantic_search",
    "Searches the indexed project code by meaning; returns the most relevant code fragments with their locations.",
) {
    /**
     * Each item is wrapped in a fragment tag that carries its path and line range, and fragments
     * are separated by a blank line; an empty result gives a plain sentence instead of an empty
     * reply.
     */
    override suspend fun execute(args: SemanticSearchArgs): String =
        session.service.semanticSearch(args.query, args.k, args.similarityThreshold).items
            .joinToString("\n\n") { "<fragment path=\"${it.path}\" lines=\"${it.from}-${it.to}\">\n${it.content}\n</fragment>" }
            .ifEmpty { "No matching code found." }
}

@Serializable
data class WriteFileArgs(
    @property:LLMDescription("The file to write, relative to the project root or absolute")
    @SerialName("file_path")
    val filePath: String,
    @property:LLMDescription("The whole new content of the file")
    val content: String,
)

class WriteFileTool(private val session: AgentToolSession) : TellaVanTool<WriteFileArgs>(
    typeToken<WriteFileArgs>(), "write_file",
    "Writes a file of the project with the given content, creating it (and its folders) or replacing it.",
) {
    /**
     * Existence is checked before writing so the reply can say whether the file was replaced or
     * created.
     */
    override suspend fun execute(args: WriteFileArgs): String {
        val file = session.service.resolve(args.filePath)
        session.checkWrite(file)
        val existed = file.exists()
        try {
            Files.createDirectories(file.parent)
        } catch (e: Exception) {
            // A failure to create the folders is rethrown with a localized message and a technical
            // detail for the model.
            throw FileOperationException(TellaVanBundle.message("giga.code.agent.tool.write.cannot_create_parent", file.parent), "Cannot create ${file.parent}: ${e.message}")
        }
        file.writeText(args.content)
        return if (existed) ResponsePrompts.fileEdit(args.filePath) else ResponsePrompts.fileWrite(args.filePath)
    }
}

@Serializable
data class EditArgs(
    @property:LLMDescription("The file to edit, relative to the project root or absolute")
    @SerialName("file_path")
    val filePath: String,
    @property:LLMDescription("The text to replace (for a single edit)")
    @SerialName("old_string")
    val oldString: String? = null,
    @property:LLMDescription("The text to replace it with (for a single edit)")
    @SerialName("new_string")
    val newString: String? = null,
    @property:LLMDescription("Replace all occurrences of old_string (default false)")
    @SerialName("replace_all")
    val replaceAll: Boolean = false,
    @property:LLMDescription("Several edits applied in order, instead of old_string/new_string")
    val edits: List<Edit>? = null,
)

class EditTool(private val session: AgentToolSession) : TellaVanTool<EditArgs>(
    typeToken<EditArgs>(), "edit",
    "Edits a file of the project by replacing exact text: old_string must occur once unless replace_all is set. " +
        "Pass either old_string/new_string or a list of edits. An empty old_string on a missing file creates it.",
) {
    override suspend fun execute(args: EditArgs): String {
        val file = session.service.resolve(args.filePath)
        session.checkWrite(file)
        // A non-empty edits list wins; otherwise old_string/new_string form a single edit, with
        // missing strings taken as empty.
        val edits = args.edits?.takeIf { it.isNotEmpty() } ?: listOf(Edit(args.oldString.orEmpty(), args.newString.orEmpty(), args.replaceAll))
        // When the path is not a regular file, the only accepted call is exactly one edit with an
        // empty old_string, which creates the file with new_string; anything else is reported as a
        // diff that did not match.
        if (!file.isRegularFile()) {
            val create = edits.singleOrNull()?.takeIf { it.oldString.isEmpty() }
                ?: throw IncorrectDiffException(args.filePath, edits.first().oldString)
            Files.createDirectories(file.parent)
            file.writeText(create.newString)
            return ResponsePrompts.fileWrite(args.filePath)
        }
        // Edits run in order on the in-memory text, so each one sees the result of the one before
        // it.
        var text = file.readText()
        for (edit in edits) {
            // An empty old_string counts 0 here, so on an existing file it fails as a diff that
            // did not match.
            val count = text.occurrences(edit.oldString)
            if (count == 0) throw IncorrectDiffException(args.filePath, edit.oldString)
            // For example, old_string "a" in "a b a" without replace_all counts 2 and fails; any
            // failing edit throws before the write, so the file stays untouched.
            if (count > 1 && !edit.replaceAll) throw NonUniqueSearchException(args.filePath, edit.oldString, count)
            text = if (edit.replaceAll) text.replace(edit.oldString, edit.newString) else text.replaceFirst(edit.oldString, edit.newString)
        }
        // The file is written once, after every edit has succeeded.
        file.writeText(text)
        return ResponsePrompts.fileEdit(args.filePath)
    }
}
