// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.util

fun interface Computable<T> { fun compute(): T }

fun interface ThrowableComputable<T, E : Throwable> { fun compute(): T }

fun interface Condition<T> { fun value(t: T): Boolean }
