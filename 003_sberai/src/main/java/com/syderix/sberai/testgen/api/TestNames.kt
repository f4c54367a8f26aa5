/*
 * Bundles a class name, file name and extension with matching temp names.
 */
package com.syderix.sberai.testgen.api

data class TestNames(val className: String, val fileName: String, val fileExtension: String, val tempClassName: String,
                     val tempFileDir: String, val tempFileName: String)
