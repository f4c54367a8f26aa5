/*
 * Keeps the latest value per key and passes each pair to flushHandler in a delayed batch. Each set
 * stores the value and schedules a drain debounceMillis later on the platform scheduler. The drain
 * swaps the map for an empty one and hands every entry it took to the handler under flushLock,
 * logging any failure and moving on. flushNow runs the same drain on the calling thread.
 */
package com.syderix.sberai.util

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class FlushingDebouncer<K, V>(
    private val debounceMillis: Long,
    private val flushHandler: (K, V) -> Unit,
) {
    private val mapRef = AtomicReference<MutableMap<K, V>>(ConcurrentHashMap())
    private val flushLock = ReentrantLock()

    private fun getStates(): MutableMap<K, V> = mapRef.get()
    /**
     * Reads only the current map, so keys already taken by a flush that is under way are not
     * listed.
     */
    fun getKeys(): Set<K> = getStates().keys

    operator fun set(key: K, value: V) {
        synchronized(mapRef) {
            getStates()[key] = value
        }
        try {
            AppExecutorUtil.getAppScheduledExecutorService()
                .schedule(this::flushPendingStates, debounceMillis, TimeUnit.MILLISECONDS)
        } catch (e: RejectedExecutionException) {
            logger.warn("Rejected!", e)
        }
    }

    fun remove(key: K) {
        getStates().remove(key)
    }

    fun clear() = getStates().clear()

    fun flushNow() = flushPendingStates()

    private fun flushPendingStates() {
        // Drains scheduled by earlier set calls find an empty map here and return.
        if (getStates().isEmpty()) {
            return
        }
        // Swap in a fresh map so new values arriving during the flush are kept for the next run
        val pending = synchronized(mapRef) { mapRef.getAndSet(ConcurrentHashMap()) }
        for (entry in pending) {
            try {
                flushLock.withLock {
                    flushHandler(entry.key, entry.value)
                }
            } catch (e: Exception) {
                logger.warn("Failed to save ${entry.key}!", e)
            }
        }
    }

    companion object {
        private val logger = Logger.getInstance(FlushingDebouncer::class.java)
    }
}
