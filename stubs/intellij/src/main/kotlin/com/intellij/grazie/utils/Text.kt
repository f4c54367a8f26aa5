// Stand-in for the IntelliJ Platform.
package com.intellij.grazie.utils

fun dropPrefix(text: String, prefix: String): String = text.removePrefix(prefix)
