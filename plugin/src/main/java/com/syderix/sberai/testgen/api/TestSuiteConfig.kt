/*
 * Holds examples and instructions text plus an iteration count, defaulting to empty strings and 3.
 */
package com.syderix.sberai.testgen.api

data class TestSuiteConfig(val examples: String = "",
                           val instructions: String = "",
                           val iterations: Int = 3)
