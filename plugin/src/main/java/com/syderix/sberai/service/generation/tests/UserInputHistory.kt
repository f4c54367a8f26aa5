/*
 * Stores recent inputs, newest last and without duplicates, with a cursor that previous and next
 * move through.
 */
package com.syderix.sberai.service.generation.tests

class UserInputHistory(private val capacity: Int = 30) {
    private val data = ArrayList<String>(capacity)
    private var readOffset = 0

    fun add(value: String) {
        while (data.size >= capacity) data.removeAt(0)

        data.remove(value)
        data.add(value)

        readOffset = data.size
    }

    fun next(): String? {
        readOffset = (readOffset + 1).coerceAtMost(data.size)
        return data.getOrNull(readOffset)
    }

    fun previous(): String? {
        // Stops at -1, one before the oldest, so getOrNull returns null there.
        readOffset = (readOffset - 1).coerceAtLeast(-1)

        return data.getOrNull(readOffset)
    }
}
