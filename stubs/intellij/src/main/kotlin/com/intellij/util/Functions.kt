// Stand-in for the IntelliJ Platform: small functional interfaces.
package com.intellij.util

fun interface Consumer<T> { fun consume(t: T) }

fun interface Processor<T> { fun process(t: T): Boolean }

fun interface ThrowableRunnable<T : Throwable> { fun run() }

fun interface Function<Param, Result> { fun `fun`(param: Param): Result }

enum class ThreeState {
    YES, NO, UNSURE;

    /**
     * UNSURE gives false here, while the platform method throws IllegalStateException for UNSURE.
     */
    fun toBoolean(): Boolean = this == YES

    companion object {
        @JvmStatic fun fromBoolean(value: Boolean): ThreeState = if (value) YES else NO
    }
}

class ProcessingContext {
    private val map = HashMap<Any, Any?>()
    fun get(key: Any): Any? = map[key]
    fun put(key: Any, value: Any?) { map[key] = value }
}

class TextWithIcon(val text: String, val icon: javax.swing.Icon?)

fun getApplication(): com.intellij.openapi.application.Application = com.intellij.openapi.application.ApplicationManager.getApplication()
