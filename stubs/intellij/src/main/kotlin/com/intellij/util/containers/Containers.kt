// Stand-in for the IntelliJ Platform.
package com.intellij.util.containers

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

/** A list whose elements leave it when the disposable they were added with is disposed. */
class DisposableWrapperList<E> : Iterable<E> {
    private val items = CopyOnWriteArrayList<E>()

    fun add(element: E): Boolean = items.add(element)
    fun add(element: E, parentDisposable: Disposable): Disposable {
        items.add(element)
        val d = Disposable { items.remove(element) }
        Disposer.register(parentDisposable, d)
        return d
    }
    fun remove(element: E): Boolean = items.remove(element)
    fun clear() = items.clear()
    val size: Int get() = items.size
    fun isEmpty(): Boolean = items.isEmpty()
    override fun iterator(): Iterator<E> = items.iterator()
}

/** A map that keeps at most [size] entries, dropping the oldest. */
class FixedHashMap<K, V>(private val maxSize: Int) : LinkedHashMap<K, V>() {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > maxSize
}
