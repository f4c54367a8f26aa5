/*
 * Runs the launcher in a separate JVM with this test's class path and standin.home property,
 * passing "tellavan" and the given arguments, then checks the exit code and the combined output.
 * Both cases expect exit code 1 and a specific message.
 */
package com.syderix.sberai

import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

/** The command-line mode, started as the IDE starts it: the launcher runs the plug-in's app starter. */
class TellaVanCliStarterTest {
    private fun launch(vararg args: String): Pair<Int, String> {
        val java = Path(System.getProperty("java.home"), "bin", "java").toString()
        // Standard error is merged into standard output, so each message lands in the one string
        // the assertions search.
        val process = ProcessBuilder(java, "-Dstandin.home=${System.getProperty("standin.home")}", "-cp", System.getProperty("java.class.path"),
            "com.intellij.standin.Launcher", "tellavan", *args)
            .redirectErrorStream(true)
            .start()
        // The output is read to its end before waiting, so the child cannot stall on a full pipe.
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor(60, TimeUnit.SECONDS)
        // If the 60-second wait ran out, exitValue throws because the process is still alive.
        return process.exitValue() to output
    }

    private fun Path(first: String, vararg more: String) = java.nio.file.Path.of(first, *more)

    @Test
    fun `an unknown mode is refused with the usage`() {
        val (code, output) = launch("--mode", "NOPE", "fix", "it")
        assertEquals(1, code)
        assertContains(output, "usage: tellavan")
    }

    @Test
    fun `a run without a prompt says why`() {
        val dir = Files.createTempDirectory("cli-project")
        val (code, output) = launch("--project-dir", dir.toString(), "--verbose")
        assertEquals(1, code)
        assertContains(output, "No prompt provided")
    }
}
