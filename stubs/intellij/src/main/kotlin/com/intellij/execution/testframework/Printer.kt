// Stand-in for the IntelliJ Platform: test output printing and filters over test trees.
package com.intellij.execution.testframework

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.ui.ConsoleViewContentType

interface Printer {
    fun print(text: String, contentType: ConsoleViewContentType)
    fun onNewAvailable(printable: Printable)
    fun printHyperlink(text: String, info: HyperlinkInfo?)
    fun mark()
}

interface Printable {
    fun printOn(printer: Printer)
}

abstract class Filter<T> {
    abstract fun shouldAccept(test: T): Boolean
}
