package com.syderix.sberai

import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.koog.tools.runProjectAgent
import com.syderix.sberai.util.logging.ConsoleLog
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.relativeTo
import org.eclipse.jgit.diff.DiffAlgorithm
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator

/**
 * One command-line run: the prompt goes to the agent on the opened project (ASK answers without tools,
 * plan mode plans), and the files it changed are written to the patch file as a unified diff.
 */
internal class TellaVanCliRun(private val project: Project, private val arguments: Arguments) {
    private val root: Path = arguments.projectDir.toAbsolutePath().normalize()

    suspend fun run(prompt: String) {
        val before = snapshot()
        // The chat's agent with its tools: ASK is the ask agent (no tools), plan mode the main agent in plan mode.
        val answer = runProjectAgent(project, prompt, askMode = arguments.mode == ChatMode.ASK, planMode = arguments.planMode)
        ConsoleLog.info { answer }
        arguments.patchFile?.let { Files.writeString(it, diff(before, snapshot())) }
    }

    private fun snapshot(): Map<String, ByteArray> = Files.walk(root).use { paths ->
        paths.filter { it.isRegularFile() && !it.relativeTo(root).toString().startsWith(".") }
            .toList()
            .associate { it.relativeTo(root).toString().replace('\\', '/') to Files.readAllBytes(it) }
    }

    private fun diff(before: Map<String, ByteArray>, after: Map<String, ByteArray>): String {
        val out = ByteArrayOutputStream()
        DiffFormatter(out).use { formatter ->
            for (path in (before.keys + after.keys).toSortedSet()) {
                val old = before[path] ?: ByteArray(0)
                val new = after[path] ?: ByteArray(0)
                if (old.contentEquals(new)) continue
                val a = RawText(old)
                val b = RawText(new)
                val edits = DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM)
                    .diff(RawTextComparator.DEFAULT, a, b)
                out.write("--- ${if (path in before) "a/$path" else "/dev/null"}\n".toByteArray())
                out.write("+++ ${if (path in after) "b/$path" else "/dev/null"}\n".toByteArray())
                formatter.format(edits, a, b)
            }
        }
        return out.toString(Charsets.UTF_8)
    }
}
