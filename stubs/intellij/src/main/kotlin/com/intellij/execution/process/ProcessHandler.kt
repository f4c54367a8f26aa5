// Stand-in for the IntelliJ Platform: handlers of processes started from a GeneralCommandLine.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.util.io.BaseOutputReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.Reader
import java.util.concurrent.TimeUnit

abstract class ProcessHandler {
    abstract val processInput: OutputStream?
    abstract val isProcessTerminated: Boolean
    abstract fun destroyProcess()
    /**
     * startNotify does nothing here, so no output is read or reported, unlike the platform, where
     * it starts the output readers.
     */
    open fun startNotify() {}
}

class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int, val isTimeout: Boolean)

open class OSProcessHandler(private val commandLine: GeneralCommandLine) : ProcessHandler() {
    val process: Process = commandLine.createProcess()
    override val processInput: OutputStream get() = process.outputStream
    override val isProcessTerminated: Boolean get() = !process.isAlive

    override fun destroyProcess() {
        process.destroy()
    }

    protected open fun readerOptions(): BaseOutputReader.Options = BaseOutputReader.Options.forMostlySilentProcess()
    protected open fun createProcessOutReader(): Reader = InputStreamReader(process.inputStream, commandLine.charset)
    protected open fun createProcessErrReader(): Reader = InputStreamReader(process.errorStream, commandLine.charset)
}

open class KillableProcessHandler(commandLine: GeneralCommandLine) : OSProcessHandler(commandLine) {
    override fun destroyProcess() {
        process.destroy()
        if (!runCatching { process.waitFor(2, TimeUnit.SECONDS) }.getOrDefault(false)) process.destroyForcibly()
    }
}

open class CapturingProcessHandler(commandLine: GeneralCommandLine) : OSProcessHandler(commandLine) {
    fun runProcess(timeoutInMilliseconds: Int, destroyOnTimeout: Boolean): ProcessOutput {
        val out = StringBuilder()
        val err = StringBuilder()
        val readers = listOf(createProcessOutReader() to out, createProcessErrReader() to err).map { (r, sb) ->
            Thread({ runCatching { r.use { sb.append(it.readText()) } } }, "process output reader").apply { isDaemon = true; start() }
        }
        val finished = process.waitFor(timeoutInMilliseconds.toLong(), TimeUnit.MILLISECONDS)
        if (!finished && destroyOnTimeout) {
            destroyProcess()
            process.waitFor(1, TimeUnit.SECONDS)
        }
        readers.forEach { it.join(1000) }
        return ProcessOutput(out.toString(), err.toString(), if (finished) process.exitValue() else -1, !finished)
    }
}
