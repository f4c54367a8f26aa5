// Stand-in for the IntelliJ Platform.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()

    interface Parent : Disposable {
        fun beforeTreeDispose()
    }

    interface Default : Disposable {
        override fun dispose() {}
    }
}
