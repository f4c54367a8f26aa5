/*
 * Builds the names for a generated test from a target class name by string concatenation: a
 * Test-suffixed class and file, plus a GCTest-suffixed temporary class and file in the given
 * directory.
 */
package com.syderix.sberai.testgen.api.utils

import com.syderix.sberai.testgen.api.TestNames

/**
 * Nothing is validated, so targetClassName and extension go into the names unchanged, and
 * tempFileDir is passed through as is.
 */
object TestNameUtils {

    /**
     * For "Foo" and "kt": FooTest, FooTest.kt, error class FooGCTest in FooGCTest.kt.
     */
    fun getTestNames(
        targetClassName: String,
        extension: String,
        tempFileDir: String
    ) = TestNames(
        className = "${targetClassName}Test",
        fileName = "${targetClassName}Test.$extension",
        fileExtension = extension,
        tempClassName = "${targetClassName}GCTest",
        tempFileDir = tempFileDir,
        tempFileName = "${targetClassName}GCTest.$extension",
    )
}
