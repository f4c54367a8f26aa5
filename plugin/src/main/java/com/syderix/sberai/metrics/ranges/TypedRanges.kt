/*
 * Keeps a list of typed text ranges in step with document edits. update first cuts the replaced
 * span out with remove, which shifts later ranges left and can join same-type pieces that meet. It
 * then opens room for the new text with insert, which shifts later ranges right. Both passes walk
 * the backing list once with a ListIterator, editing it in place, and treat it as ordered by
 * offset.
 */
package com.syderix.sberai.metrics.ranges

import kotlin.math.max
import kotlin.math.min

/**
 * copy is applied to the type of each range that remove or insert rebuilds. The constructor takes
 * its own mutable copy of source, so later changes to source are not seen.
 */
class TypedRanges<T>(
  source: Collection<Range<T>> = listOf(),
  private val copy: (T) -> T,
) : Iterable<TypedRanges.Range<T>> {

  private val ranges = source.toMutableList()

  /**
   * Wraps e in an IllegalStateException whose message records the edit arguments and the current
   * ranges.
   */
  internal fun reportError(offset: Int, oldLength: Int, newLength: Int, type: T, e: Exception) {
    throw IllegalStateException(
      "offset=$offset, oldLength=$oldLength, newLength=$newLength, type=$type, ranges=$ranges",
      e
    )
  }

  /**
   * A half-open span [offset, end) tagged with type. Ordering compares offset only, so ranges with
   * equal offsets compare as equal.
   */
  data class Range<T>(
    val offset: Int,
    val length: Int,
    val type: T,
  ) : Comparable<Range<T>> {

    val end: Int
      get() = offset + length

    override fun compareTo(other: Range<T>): Int =
      offset.compareTo(other.offset)

    /**
     * Returns one range covering both when their types are equal and they overlap or touch, else
     * null; example: (2,3) and (5,4) touch at 5 and give (2,7).
     */
    fun merge(b: Range<T>, copy: (T) -> T): Range<T>? =
      if (b.offset <= this.end && b.end >= this.offset && this.type == b.type) {
        val offset = min(this.offset, b.offset)
        this.copy(
          offset = offset,
          length = max(this.end, b.end) - offset,
          type = copy(this.type)
        )
      } else {
        null
      }

  }

  @Suppress("SameParameterValue")
  private fun remove(offset: Int, length: Int) {
    if (length <= 0) {
      return
    }
    val end = offset + length
    val iter = ranges.listIterator()
    var head: Range<T>? = null
    while (iter.hasNext()) {
      val current = iter.next()
      // Ranges ending at or before the cut stay as they are.
      if (current.end <= offset) { // skip end <= offset
        continue
      } else if (current.offset >= end) { // current after removement range
        val tail = current.copy(
          offset = current.offset - length,
          length = current.length,
          type = copy(current.type),
        )
        // Only the first range after the cut tries to merge with head; head is cleared afterwards,
        // so later ranges are only shifted.
        if (head != null) {
          val merged = head.merge(tail, copy)
          if (merged != null) {
            iter.set(merged)
          } else {
            iter.set(head)
            iter.add(tail)
          }
          head = null
        } else {
          iter.set(tail)
        }
      } else if (current.offset < offset && current.end > end) { // removement range lies inside current
        // A range strictly containing the cut just shrinks by length; the check throws if an
        // earlier range was already cut into a head.
        check(head == null) { "Invalid state - head range is not null: $head!" }
        iter.set(
          current.copy(
            offset = current.offset,
            length = current.length - length,
            type = copy(current.type),
          )
        )
      } else if (current.offset < offset) { // current starts before removemement range
        head = current.copy(
          offset = current.offset,
          length = offset - current.offset,
          type = copy(current.type),
        ).apply {
          check(head == null) { "Already have head range: $head, can't set to $this!" }
        }
        iter.remove()
      } else if (current.end > end) { // current ends after removement range
        // The part after the cut starts at end - length, which is offset; example: cutting (5,3)
        // from (6,5) gives (5,3).
        val tail = current.copy(
          offset = end - length,
          length = (current.end - end),
          type = copy(current.type),
        )
        if (head != null) {
          val merged = head.merge(tail, copy)
          if (merged != null) {
            iter.set(merged)
          } else {
            iter.set(head)
            iter.add(tail)
          }
        } else {
          iter.set(tail)
        }
        head = null
      } else { // current lies inside removement range
        iter.remove()
      }
    }
    // A head with no following range is appended at the end of the list.
    if (head != null) {
      iter.add(head)
    }
  }

  /**
   * A range that starts before offset and ends after it is stretched when its type is the same,
   * otherwise split around the new range; ranges from offset on move right by length.
   */
  private fun insert(offset: Int, length: Int, type: T) {
    if (length <= 0) {
      return
    }
    val newRange = Range(offset, length, type)
    var inserted = false
    val iter = ranges.listIterator()
    while (iter.hasNext()) {
      val current = iter.next()
      // Ranges ending exactly at offset are skipped, so inserting right after a range does not
      // extend it, even for the same type.
      if (current.end <= offset) { // skip end <= offset
        continue
      } else if (current.offset < offset) { // split current into two parts
        check(!inserted) { "Already inserted!" }
        if (current.type == type) { // just cover new type by current
          iter.set(current.copy(offset = current.offset, length = current.length + length, type = copy(current.type)))
          inserted = true
        } else {
          val head = current.copy(offset = current.offset, length = offset - current.offset, type = copy(current.type))
          // Example: inserting (4,3,B) into (0,10,A) gives (0,4,A), (4,3,B), (7,6,A).
          val tail = current.copy(offset = offset + length, length = (current.length - head.length), type = copy(current.type))
          iter.set(head)
          iter.add(newRange)
          iter.add(tail)
          inserted = true
        }
      } else {
        val shifted = current.copy(
          offset = current.offset + length,
          length = current.length,
          type = copy(current.type),
        )
        if (!inserted) {
          iter.set(newRange)
          iter.add(shifted)
          inserted = true
        } else {
          iter.set(shifted)
        }
      }
    }
    // When no range ends after offset, the new range goes at the end.
    if (!inserted) {
      ranges.add(newRange)
    }
  }

  /**
   * remove runs first, so the positions insert works with refer to the text after the deletion.
   */
  fun update(offset: Int, oldLength: Int, newLength: Int, type: T) {
    remove(offset, oldLength)
    insert(offset, newLength, type)
  }

  /**
   * Returns a snapshot; iterator instead walks the live list.
   */
  fun toList(): List<Range<T>> = ranges.toList()

  fun size() = ranges.size

  fun isEmpty() = ranges.isEmpty()

  override fun iterator(): Iterator<Range<T>> = ranges.iterator()
}
