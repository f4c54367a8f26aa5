package com.syderix.sberai.testgen.api.utils

import com.syderix.sberai.testgen.api.TestNames

object TestNameUtils {

    /**
     * For "Foo" and "kt": FooTest, FooTest.kt, error class FooGCTest in FooGCTest.kt.
     */
    fun getTestNames(
        targetClassName: String,
        extension: String,
        tempFileDir: String
    ) = TestNames(
        fileName = "${targetClassName}Test",
        originalInputFilename = "${targetClassName}Test.$extension",
        extension,
        errorTestClassName = "${targetClassName}GCTest",
        tempFileDir = tempFileDir,
        fullName = "${targetClassName}GCTest.$extension"
    )
}
