// Stand-in for the IntelliJ Platform (rd utilities).
package com.jetbrains.rd.util

import java.util.concurrent.ConcurrentHashMap

typealias AtomicReference<T> = java.util.concurrent.atomic.AtomicReference<T>

fun <K : Any, V : Any> concurrentMapOf(vararg pairs: Pair<K, V>): ConcurrentHashMap<K, V> = ConcurrentHashMap<K, V>().apply { putAll(pairs) }
