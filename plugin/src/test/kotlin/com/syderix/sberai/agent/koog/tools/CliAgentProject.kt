/*
 * Prepares a temporary project folder and a separate temporary home for one command-line agent
 * run. launch starts the Launcher in a child JVM with this JVM's classpath and returns everything
 * the child printed. Call option before launch, because the child is given home through
 * -Dstandin.home and the XML is written under home/config/options. The patch path sits beside the
 * project folder, not inside it.
 */
package com.syderix.sberai.agent.koog.tools

import com.syderix.sberai.Standin
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A project folder and a stand-in IDE home for one command-line agent run (the launcher as a subprocess) against the backend stand-in. */
class CliAgentProject {
    val project: Path = Files.createTempDirectory("agent-project").also {
        it.resolve("a.txt").writeText("hello\nworld\n")
        Files.createDirectories(it.resolve("src"))
        it.resolve("src/Main.kt").writeText("fun main() {}\n")
    }
    private val home: Path = Files.createTempDirectory("agent-home")
    /**
     * For example, a project folder /tmp/agent-project123 gives the patch
     * /tmp/agent-project123.diff.
     */
    val patch: Path = project.resolveSibling("${project.fileName}.diff")

    fun option(file: String, xml: String) {
        Files.createDirectories(home.resolve("config/options"))
        home.resolve("config/options/$file").writeText(xml)
    }

    fun launch(vararg args: String): String {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val process = ProcessBuilder(java, "-Dstandin.home=$home", "-Djarvis.plugin.url=$url", "-cp", System.getProperty("java.class.path"),
            "com.intellij.standin.Launcher", "tellavan", "--project-dir", project.toString(), "--output-patch-file", patch.toString(), *args)
            .redirectErrorStream(true)
            .start()
        // Stderr is merged into stdout and read to the end before waitFor, so one stream holds all
        // output.
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(90, TimeUnit.SECONDS))
        // A nonzero exit fails the test with the whole output as the message.
        assertEquals(0, process.exitValue(), output)
        return output
    }

    private companion object {
        /**
         * The backend is started lazily, once per JVM, and every instance passes the same URL to
         * its child.
         */
        val url: String by lazy { Standin.backend("backend.signin" to "auto") }
    }
}
