// Stand-in for the IntelliJ Platform: a command line started with ProcessBuilder.
package com.intellij.execution.configurations

import java.nio.charset.Charset

open class GeneralCommandLine(command: List<String>) {
    constructor(vararg command: String) : this(command.toList())

    private val command = command.toList()
    var charset: Charset = Charset.defaultCharset()
        private set

    fun withCharset(charset: Charset): GeneralCommandLine = apply { this.charset = charset }

    fun createProcess(): Process = ProcessBuilder(command).start()

    override fun toString() = command.joinToString(" ")
}
