// Stand-in for the IntelliJ Platform: a tree of disposables; disposing a parent disposes its children first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val disposed = Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

    @JvmStatic
    fun newDisposable(): Disposable = newDisposable("")

    @JvmStatic
    fun newDisposable(debugName: String): Disposable = object : Disposable {
        override fun dispose() {}
        override fun toString() = debugName
    }

    @JvmStatic
    fun newDisposable(parent: Disposable, debugName: String): Disposable =
        newDisposable(debugName).also { register(parent, it) }

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) {
        synchronized(this) {
            // When the parent is already disposed, this stub marks the child disposed and disposes
            // it at once. The platform's register throws an IncorrectOperationException in that
            // case.
            if (parent in disposed) {
                disposed.add(child)
            } else {
                children.getOrPut(parent) { mutableListOf() }.add(child)
                return
            }
        }
        child.dispose()
    }

    @JvmStatic
    fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

    @JvmStatic
    fun tryRegister(parent: Disposable, child: Disposable): Boolean {
        if (isDisposed(parent)) return false
        register(parent, child)
        return true
    }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        val kids = synchronized(this) {
            if (!disposed.add(disposable)) return
            children.remove(disposable).orEmpty().reversed()
        }
        (disposable as? Disposable.Parent)?.beforeTreeDispose()
        kids.forEach(::dispose)
        synchronized(this) { children.values.forEach { it.remove(disposable) } }
        disposable.dispose()
    }
}
