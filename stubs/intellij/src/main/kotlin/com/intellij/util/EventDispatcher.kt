// Stand-in for the IntelliJ Platform: a multicaster that forwards each call to every listener.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class EventDispatcher<T : Any> private constructor(listenerClass: Class<T>) {
    private val listeners = CopyOnWriteArrayList<T>()

    @Suppress("UNCHECKED_CAST")
    val multicaster: T = Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, args ->
        when {
            method.declaringClass == Any::class.java -> when (method.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                else -> "multicaster of ${listenerClass.name}"
            }
            else -> {
                for (l in listeners) {
                    try { method.invoke(l, *(args ?: emptyArray())) } catch (e: InvocationTargetException) {
                        com.intellij.openapi.diagnostic.Logger.getInstance(EventDispatcher::class.java).error(e.targetException)
                    }
                }
                if (method.returnType == java.lang.Boolean.TYPE) false else null
            }
        }
    } as T

    val listenerList: List<T> get() = listeners
    fun hasListeners(): Boolean = listeners.isNotEmpty()
    fun addListener(listener: T) { listeners.add(listener) }
    fun addListener(listener: T, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }
    fun removeListener(listener: T) { listeners.remove(listener) }

    companion object {
        @JvmStatic fun <T : Any> create(listenerClass: Class<T>): EventDispatcher<T> = EventDispatcher(listenerClass)
    }
}
