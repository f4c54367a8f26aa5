/*
 * Scans the main sources for literal keys passed to TellaVanBundle.message or TellaVanBundle.lazy,
 * and checks that each one exists in the bundle.
 */
package com.syderix.sberai.widget

import java.nio.file.Files
import java.nio.file.Path
import java.util.ResourceBundle
import kotlin.io.path.extension
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Every bundle key the built code names is in messages/TellaVanBundle.properties, so no shown text fails. */
class TellaVanBundleTest {
    @Test
    fun `every key named in the built sources resolves`() {
        val sources = Path.of("src/main/java")
        // Captures the first string-literal argument. A key containing $ (a template) or built at
        // run time does not match and is not checked.
        val call = Regex("""TellaVanBundle\.(?:message|lazy)\(\s*"([^"$]+)"""")
        val keys = Files.walk(sources).use { files ->
            files.filter { it.extension == "kt" || it.extension == "java" }.toList()
                .flatMap { file -> call.findAll(file.readText()).map { it.groupValues[1] to sources.relativize(file) }.toList() }
        }
        // Guards against the scan finding nothing, for example when the relative source path does
        // not resolve from the working directory.
        assertTrue(keys.size > 100, "found only ${keys.size} keys")
        val bundle = ResourceBundle.getBundle("messages.TellaVanBundle")
        // Lists each missing key with its source file, so the failure names every one.
        assertEquals(emptyList(), keys.filterNot { bundle.containsKey(it.first) }.map { "${it.first} (${it.second})" })
    }
}
