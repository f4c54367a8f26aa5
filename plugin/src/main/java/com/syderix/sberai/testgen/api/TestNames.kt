/*
 * Holds the final class and file names plus the temporary class, directory and file names.
 */
package com.syderix.sberai.testgen.api

data class TestNames(
    val className: String,
    val fileName: String,
    val fileExtension: String,
    val tempClassName: String,
    val tempFileDir: String,
    val tempFileName: String,
)
