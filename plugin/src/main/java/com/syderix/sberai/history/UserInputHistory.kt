/*
 * Keeps a bounded list of past inputs without duplicates and a cursor for stepping through it,
 * with the list and cursor serialized through the XML annotations.
 */
package com.syderix.sberai.history

import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.XCollection

class UserInputHistory(
  @field:Attribute val capacity: Int = 30
) {
  private fun getAt(index: Int): String? {
    // The cursor is clamped to -1..size, one step past either end, where null is returned; with 3
    // entries after add it sits at 3, so previous returns index 2.
    readOffset = maxOf(-1, minOf(index, data.size))
    return data.getOrNull(index)
  }

  operator fun next(): String?
    = getAt(readOffset + 1)

  fun previous(): String?
    = getAt(readOffset - 1)

  fun add(value: String) {
    // Oldest entries are evicted first, then any equal entry is removed, so re-adding a value
    // moves it to the end.
    while(data.size >= capacity) data.removeAt(0)
    data -= value
    data += value
    readOffset = data.size
  }

  @field:XCollection(style = XCollection.Style.v2)
  private val data = ArrayList<String>(capacity)

  @field:Attribute
  private var readOffset: Int = 0

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as UserInputHistory

    if (capacity != other.capacity) return false
    if (data != other.data) return false
    if (readOffset != other.readOffset) return false

    return true
  }

  override fun hashCode(): Int {
    var result = capacity
    result = 31 * result + data.hashCode()
    result = 31 * result + readOffset
    return result
  }
}
