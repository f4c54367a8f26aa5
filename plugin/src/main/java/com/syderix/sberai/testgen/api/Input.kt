/*
 * Holds the target code and test code for one generation; testCode defaults to empty.
 */
package com.syderix.sberai.testgen.api

data class Input(
    val targetCode: String,
    val testCode: String = "",
)
