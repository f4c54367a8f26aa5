package com.syderix.sberai.ctxmngr.helper

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Обёртка для безопасного доступа к данным
 */
class ThreadSafeDataWrapper {
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()
    private var threadSafeData: ThreadSafeData? = null

    /**
     * Установка значения поля данных
     *
     * @param newData Объект данных
     */
    fun set(newData: ThreadSafeData) {
        lock.withLock {
            threadSafeData = newData
            // Wakes threads waiting in awaitSet.
            condition.signalAll()
        }
    }

    /**
     * Получение доступа к копии данных
     */
    fun getCopy(): ThreadSafeData? {
        return lock.withLock {
            threadSafeData?.copy()
        }
    }

    /**
     * Выполнение блока над данными под блокировкой
     */
    fun read(block: (ThreadSafeData) -> Unit) {
        lock.withLock {
            val data = threadSafeData ?: throw IllegalStateException("ThreadSafeData is not set.")
            // The block runs while holding the lock, so set and other readers wait until it
            // finishes.
            block(data)
        }
    }

    /**
     * Выполнение блока над данными, если блокировку удалось получить за 15 мс; иначе блок не выполняется
     */
    fun tryRead(block: (ThreadSafeData) -> Unit) {
        // If the lock is not free within 15 ms, the block is silently skipped; once the lock is
        // acquired, an unset value still throws.
        lock.tryLock(15L, TimeUnit.MILLISECONDS).let {
            if (it) {
                try {
                    val data = threadSafeData ?: throw IllegalStateException("ThreadSafeData is not set.")
                    block(data)
                } finally {
                    lock.unlock()
                }
            }
        }
    }
    /**
     * Ожидание и получение установленного значения данных
     */
    fun awaitSet(): ThreadSafeData {
        return lock.withLock {
            // The loop rechecks after each wakeup, as await may return spuriously.
            while (threadSafeData == null) {
                condition.await()
            }
            threadSafeData!!
        }
    }
}
