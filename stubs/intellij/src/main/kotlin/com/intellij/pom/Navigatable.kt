// Stand-in for the IntelliJ Platform.
package com.intellij.pom

interface Navigatable {
    fun navigate(requestFocus: Boolean)
    fun canNavigate(): Boolean = true
    fun canNavigateToSource(): Boolean = canNavigate()
}
