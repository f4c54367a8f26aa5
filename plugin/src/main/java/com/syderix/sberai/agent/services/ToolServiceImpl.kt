/*
 * Carries out the agent's file, search and shell operations inside the project working directory.
 * Every path argument goes through resolve against root, and found files are returned as
 * forward-slash ResolvedPaths relative to root. glob and grep both hand a filter to collect, which
 * walks the tree, skips ignored files and the root .git folder, and stops at the limit. Shell
 * commands are built into a flow that runs the process on the IO dispatcher and emits its output
 * followed by a status line.
 */
package com.syderix.sberai.agent.services

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.syderix.sberai.agent.utils.CharsetDetector
import com.syderix.sberai.context.ChatContextRequest
import com.syderix.sberai.context.ContextProvider
import com.syderix.sberai.util.PathUtils
import com.syderix.sberai.util.ResolvedPath
import com.syderix.sberai.widget.TellaVanBundle
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.regex.PatternSyntaxException
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** The agent's file, search and shell operations on the project folder (paths are project-relative or absolute). */
@Service(Service.Level.PROJECT)
class ToolServiceImpl(private val project: Project) : ToolService {
    /**
     * Recomputed from PathUtils on each access.
     */
    private val root: Path get() = Path.of(PathUtils.projectWorkingDir(project))

    /**
     * A null or blank path means the root. normalize removes "." and ".." parts, so "src/../a.kt"
     * resolves to root/a.kt, and an absolute path replaces the root, as Path.resolve does.
     */
    fun resolve(path: String?): Path = if (path.isNullOrBlank()) root else root.resolve(path).normalize()

    /**
     * Windows separators become '/' so that results and glob patterns use the same form.
     */
    private fun relative(path: Path): ResolvedPath = ResolvedPath(root.relativize(path).toString().replace(File.separatorChar, '/'))

    /**
     * If the ignore lookup throws, the file counts as not ignored.
     */
    private fun isIgnored(path: Path) = runCatching { IgnoreService.getInstance(project).isIgnored(path.toString()) }.getOrDefault(false)

    override fun executeCommand(command: String, timeoutMillis: Long): Flow<String> {
        // Blocked commands are rejected when the flow is built, before any collector starts it.
        throwIfCommandBlocked(command)
        return flow {
            val shell = if (SystemInfo.isWindows) listOf("cmd", "/c", command) else listOf("/bin/sh", "-c", command)
            val process = ProcessBuilder(shell).directory(root.toFile()).redirectErrorStream(true).start()
            // Closing stdin gives the command end-of-file instead of an open input.
            process.outputStream.close()
            val output = StringBuilder()
            // A separate thread drains the merged stdout and stderr while waitFor blocks, so the
            // process does not stall on a full pipe. The buffer is synchronized because both
            // threads touch it.
            val reader = Thread { CharsetDetector.wrapWithCharsetDetection(process.inputStream).use { r -> r.forEachLine { synchronized(output) { output.appendLine(it) } } } }
            reader.start()
            val finished = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)
            if (!finished) process.destroyForcibly()
            // After a kill or a normal end, the reader gets up to one second to finish; whatever
            // it has read by then is emitted.
            reader.join(1000)
            emit(synchronized(output) { output.toString() })
            // The status line follows the output: a timeout notice, or the exit code when it is
            // not zero.
            if (!finished) emit("Command timed out after $timeoutMillis ms and was stopped.\n")
            else if (process.exitValue() != 0) emit("Exit code: ${process.exitValue()}\n")
        }.flowOn(Dispatchers.IO)
    }

    override fun readFile(path: String, offset: Int?, limit: Int?): String {
        val file = resolve(path)
        if (file.isDirectory()) throw createReadDirectoryException(path)
        if (!file.isRegularFile()) throw createToolFailedExceptionWithPath(TellaVanBundle.message("giga.code.agent.tool.read.file_not_found"), path)
        val text = try {
            CharsetDetector.wrapWithCharsetDetection(Files.newInputStream(file)).use { it.readText() }
        } catch (e: Exception) {
            throw FileOperationException(TellaVanBundle.message("giga.code.agent.tool.read.failed", file.fileName), "Cannot read $path: ${e.message}")
        }
        if (offset == null && limit == null) return text
        return text.lines().drop(offset ?: 0).take(limit ?: Int.MAX_VALUE).joinToString("\n")
    }

    override fun grep(rootPath: String, regex: String, filePattern: String?, caseInsensitive: Boolean, multiline: Boolean, limit: Int): FileSearchResult {
        // MULTILINE is always set so ^ and $ match at line breaks; the multiline argument maps to
        // DOT_MATCHES_ALL so that . also crosses them.
        val options = buildSet {
            if (caseInsensitive) add(RegexOption.IGNORE_CASE)
            if (multiline) add(RegexOption.DOT_MATCHES_ALL)
            add(RegexOption.MULTILINE)
        }
        val pattern = try {
            Regex(regex, options)
        } catch (e: PatternSyntaxException) {
            throw InvalidPatternException(e.description, "Invalid regular expression '$regex': ${e.message}")
        }
        // A blank file pattern means no filter. The glob is tried on the path relative to the
        // search start and on the bare file name, so "*.kt" also matches nested files.
        val matcher = filePattern?.takeIf { it.isNotBlank() }?.let { GlobPatternMatcher(it) }
        val start = resolve(rootPath)
        // A file that cannot be read as text counts as no match.
        return collect(start, limit) { file ->
            (matcher == null || matcher.matches(start.relativize(file).toString().replace(File.separatorChar, '/')) || matcher.matches(file.fileName.toString())) &&
                runCatching { pattern.containsMatchIn(file.readText()) }.getOrDefault(false)
        }
    }

    override fun glob(rootPath: String, pattern: String, limit: Int): FileSearchResult {
        val matcher = try {
            GlobPatternMatcher(pattern)
        } catch (e: IllegalArgumentException) {
            throw InvalidPatternException(e.message ?: pattern, "Invalid glob pattern '$pattern': ${e.message}")
        }
        val start = resolve(rootPath)
        // The glob is matched against the path relative to the search directory, not against the
        // file name alone.
        return collect(start, limit) { matcher.matches(start.relativize(it).toString().replace(File.separatorChar, '/')) }
    }

    private fun collect(start: Path, limit: Int, accept: (Path) -> Boolean): FileSearchResult {
        if (!Files.exists(start)) throw createToolFailedExceptionWithPath(TellaVanBundle.message("giga.code.agent.tool.read.file_not_found"), start.toString())
        val found = mutableListOf<ResolvedPath>()
        var hit = false
        // Path.startsWith compares whole name elements, so ".git" is skipped but ".github" is
        // searched.
        Files.walk(start).use { paths ->
            for (file in paths.filter { it.isRegularFile() && !isIgnored(it) && !root.relativize(it).startsWith(".git") }) {
                if (!accept(file)) continue
                // The limit is checked only after a file is accepted, so the flag means that more
                // matches exist: with limit 500, a 501st match sets it, while exactly 500 matches
                // leave it false.
                if (found.size >= limit) { hit = true; break }
                found += relative(file)
            }
        }
        return FileSearchResult(found, hit)
    }

    override suspend fun semanticSearch(query: String, k: Int, similarityThreshold: Double): SemanticSearchResult =
        SemanticSearchResult(ContextProvider.retrieve(ChatContextRequest(project, query, k, similarityThreshold, preprocessUserInput = false)).take(k))

    override fun listFiles(rootPath: String, ignorePatterns: List<String>?): FileSearchResult {
        val dir = resolve(rootPath)
        if (!dir.isDirectory()) throw createToolFailedExceptionWithPath(TellaVanBundle.message("giga.code.agent.tool.read.file_not_found"), rootPath)
        val ignore = ignorePatterns.orEmpty().map { GlobPatternMatcher(it) }
        // Entries are sorted by path, and the ignore globs are matched against entry names only.
        // Folders get a trailing '/', and a listing is never marked as cut short.
        val entries = Files.list(dir).use { s -> s.sorted().toList() }
            .filter { p -> !isIgnored(p) && ignore.none { it.matches(p.fileName.toString()) } }
            .map { p -> relative(p).let { if (p.isDirectory()) ResolvedPath(it.path + "/") else it } }
        return FileSearchResult(entries, false)
    }
}
