package com.syderix.sberai.testgen.api

/** Kind of code element tests are generated for; [kind] is the name sent to the test generation API. */
enum class CodeElement(val kind: String) {
    Class("class"),
    Method("method")
}
