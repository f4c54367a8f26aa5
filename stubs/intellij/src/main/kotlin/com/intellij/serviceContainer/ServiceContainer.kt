// Stand-in for the IntelliJ Platform.
package com.intellij.serviceContainer

open class AlreadyDisposedException(message: String) : java.util.concurrent.CancellationException(message)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CONSTRUCTOR)
annotation class NonInjectable
