/*
 * Holds one generation result: the file, coverage, status, error, raw text and config. Every field
 * has a default, and the file defaults to an empty in-memory plain-text file.
 */
package com.syderix.sberai.testgen.api

import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.syderix.sberai.testgen.api.coverage.Coverage

data class Output(
    val file: VirtualFile = LightVirtualFile("", PlainTextLanguage.INSTANCE, ""),
    val coverage: Coverage? = null,
    val status: TestGenerationStatus? = null,
    val error: String? = null,
    val raw: String? = null,
    val config: String? = null,
) : Comparable<Output> {
    override fun compareTo(other: Output): Int {
        // Outputs are compared by status first, then by coverage. A null sorts before any non-null
        // value.
        return compareBy<Output>(
            { it.status },
            { it.coverage },
        ).compare(this, other) }
}
