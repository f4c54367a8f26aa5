// Stand-in for the IntelliJ Platform: a command-line mode the launcher runs by its id.
package com.intellij.openapi.application

interface ApplicationStarter {
    val commandName: String? get() = null
    val requiredModality: Int get() = NOT_IN_EDT
    fun main(args: List<String>)

    companion object {
        const val NOT_IN_EDT = 2
        const val ANY_MODALITY = 1
    }
}
