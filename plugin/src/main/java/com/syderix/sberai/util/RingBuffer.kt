package com.syderix.sberai.util

/**
 * Simple ring buffer implementation
 */
class RingBuffer<V>(val capacity: Int) {
    private val buffer = arrayOfNulls<Any>(capacity)

    /**
     * Read offset
     */
    private var readOffset = 0

    /**
     * Write offset
     */
    private var writeOffset = -1

    /**
     * @return Размер буфера
     */
    val size: Int
        get() = writeOffset - readOffset + 1

    /**
     * Empty when writeOffset trails readOffset, as at the start (-1 against 0).
     */
    val isEmpty: Boolean
        get() = writeOffset < readOffset

    val isFull: Boolean
        get() = size == capacity

    /**
     * Записать в буфер
     *
     * @param value Значение
     * @return Возвращает старое значение в позиции куда происходит запись
     */
    fun write(value: V?): V? {
        val offset = writeOffset + 1
        // The returned old value is whatever the slot held, even if it was already read.
        val old = buffer[offset % capacity]

        buffer[offset % capacity] = value
        writeOffset = offset

        // When unread data would exceed capacity, the oldest item is dropped. With capacity 3, the
        // fourth write moves readOffset from 0 to 1.
        if (offset - readOffset >= capacity) {
            readOffset = offset - capacity + 1
        }
        return old as V?
    }

    /**
     * Читать из буфера
     *
     * @return Значение или null
     */
    fun read(): V? {
        val v = if (isEmpty) {
            null
        } else {
            buffer[readOffset % capacity].also { readOffset++ }
        }
        return v as V?
    }
}
