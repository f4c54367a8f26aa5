/*
 * Collects only the text printed to a test console as error output, so a caller can read it back
 * later. All other output, hyperlinks, marks and new printables are dropped without effect.
 */
package com.syderix.sberai.testgen.api.utils.run

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.testframework.Printable
import com.intellij.execution.testframework.Printer
import com.intellij.execution.ui.ConsoleViewContentType

class ErrorCollectingPrinter : Printer {
    private val errors = mutableListOf<String>()

    /**
     * Returns a copy, so later prints never change a list already handed out.
     */
    fun toList(): List<String> = errors.toList()

    override fun print(text: String, contentType: ConsoleViewContentType) {
        if (contentType == ConsoleViewContentType.ERROR_OUTPUT) {
            errors.add(text)
        }
    }

    override fun onNewAvailable(printable: Printable) {}

    override fun printHyperlink(text: String, info: HyperlinkInfo?) {}

    override fun mark() {}
}
