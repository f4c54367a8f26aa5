// Stand-in for the IntelliJ Platform: the tree of a test run and the events of its runner.
package com.intellij.execution.testframework.sm.runner

import com.intellij.execution.testframework.Filter
import com.intellij.execution.testframework.Printable
import com.intellij.execution.testframework.Printer
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.util.messages.Topic

open class SMTestProxy(val name: String) : Printable {
    val children = ArrayList<SMTestProxy>()
    /**
     * Both are plain flags that nothing here sets, while the platform works out interrupted and
     * defect from the test's recorded state.
     */
    var isInterrupted: Boolean = false
    var isDefect: Boolean = false
    val errors = StringBuilder()

    fun collectChildren(filter: Filter<SMTestProxy>): List<SMTestProxy> =
        children.flatMap { c -> listOfNotNull(c.takeIf { filter.shouldAccept(it) }) + c.collectChildren(filter) }

    override fun printOn(printer: Printer) {
        if (errors.isNotEmpty()) printer.print(errors.toString(), ConsoleViewContentType.ERROR_OUTPUT)
        children.forEach { it.printOn(printer) }
    }

    class SMRootTestProxy : SMTestProxy("[root]")
}

interface SMTRunnerEventsListener {
    fun onTestingStarted(testsRoot: SMTestProxy.SMRootTestProxy)
    fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy)

    companion object {
        @JvmField val TEST_STATUS: Topic<SMTRunnerEventsListener> = Topic("test status", SMTRunnerEventsListener::class.java)
    }
}

open class SMTRunnerEventsAdapter : SMTRunnerEventsListener {
    override fun onTestingStarted(testsRoot: SMTestProxy.SMRootTestProxy) {}
    override fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy) {}
}
