// Stand-in for the IntelliJ Platform: a command line started with ProcessBuilder.
package com.intellij.execution.configurations

import java.io.File
import java.nio.charset.Charset

open class GeneralCommandLine(command: List<String>) {
    constructor(vararg command: String) : this(command.toList())

    private val command = command.toList()
    var charset: Charset = Charset.defaultCharset()
        private set

    private var workDirectory: File? = null
    private val environment = LinkedHashMap<String, String>()
    private var parentEnvironmentType = ParentEnvironmentType.CONSOLE

    fun withCharset(charset: Charset): GeneralCommandLine = apply { this.charset = charset }
    fun withWorkDirectory(path: String?): GeneralCommandLine = apply { workDirectory = path?.let(::File) }
    fun withEnvironment(environment: Map<String, String>): GeneralCommandLine = apply { this.environment.putAll(environment) }
    fun withParentEnvironmentType(type: ParentEnvironmentType): GeneralCommandLine = apply { parentEnvironmentType = type }

    fun createProcess(): Process = ProcessBuilder(command).directory(workDirectory).apply {
        // SYSTEM and CONSOLE both keep this JVM's environment here, while the platform's CONSOLE
        // uses the environment it loads from the user's shell.
        if (parentEnvironmentType == ParentEnvironmentType.NONE) environment().clear()
        environment().putAll(this@GeneralCommandLine.environment)
    }.start()

    enum class ParentEnvironmentType { NONE, SYSTEM, CONSOLE }

    override fun toString() = command.joinToString(" ")
}
