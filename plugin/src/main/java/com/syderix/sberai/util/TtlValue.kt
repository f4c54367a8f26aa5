package com.syderix.sberai.util

import java.time.Duration
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Property delegate that keeps the value [compute] returns for [ttl], then computes it again on the
 * next read.
 */
class TtlValue<T>(private val ttl: Duration, private val compute: () -> T) : ReadOnlyProperty<Any?, T> {
    @Volatile
    private var cached: Pair<Long, T>? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val now = System.nanoTime()
        cached?.let { (at, value) -> if (now - at < ttl.toNanos()) return value }
        return compute().also { cached = now to it }
    }
}
