/*
 * Keeps text fragments, each with a start offset and user data, ordered by offset, and keeps them
 * in step with edits to the underlying text. addNewCode merges a new fragment with the stored
 * fragments it overlaps or touches, then re-sorts. updateOffsets shifts fragments at or after an
 * edit and trims or drops those a deletion reaches into.
 */
package com.syderix.sberai.metrics.fragments

import java.util.function.Consumer
import kotlin.math.max
import kotlin.math.min

class TextFragments<T> {

    data class Fragment<T>(val value: CharSequence, var offset: Int, val userData: T) : Comparable<Fragment<T>> {
        val end: Int get() = offset + value.length
        /**
         * Touching ranges merge too, since only a strict gap returns null; this fragment's text
         * and userData win. Example: this at 5 "abc" (end 8), b at 3 "xyzw" (end 7) gives "xy" +
         * "abc" = "xyabc" at 3.
         */
        fun merge(b: Fragment<T>): Fragment<T>? {
            if (b.offset > end || b.end < offset) {
                return null
            }
            val sb = StringBuilder()
            if (b.offset < offset) {
                sb.append(b.value.take(offset - b.offset))
            }
            sb.append(value)
            if (end < b.end) {
                sb.append(b.value.takeLast(b.end - end))
            }
            return Fragment(sb.toString(), min(offset, b.offset), userData)
        }

        /**
         * Orders by offset only, so text and userData play no part in sorting.
         */
        override fun compareTo(other: Fragment<T>): Int {
            return compareValues(offset, other.offset)
        }
    }

    private val fragments = mutableListOf<Fragment<T>>()

    fun isEmpty() = fragments.isEmpty()
    fun getSize() = fragments.size
    fun getLengthInChars() = fragments.sumOf { it.value.length }

    fun updateOffsets(offset: Int, oldLength: Int, newLength: Int): Int {
        var removedChars = 0
        val it = fragments.listIterator()
        while (it.hasNext()) {
            val fragment = it.next()
            // Fragments starting before the edit point are left alone, even if they span it.
            if (offset > fragment.offset) continue
            fragment.offset += (newLength - oldLength)
            // A deletion can pull a fragment's start before the edit point, so its leading
            // characters lie in the deleted range. Example: edit at 10, oldLength 5, newLength 0;
            // a 6-char fragment at 12 moves to 7, loses 3 chars, becomes a 3-char fragment at 10
            // and adds 3 to the count.
            if (fragment.offset < offset) {
                val newValue = fragment.value.takeLast(max(0, fragment.value.length - (offset - fragment.offset)))
                if (newValue.isNotEmpty()) {
                    removedChars += (fragment.value.length - newValue.length).coerceAtLeast(0)
                    it.set(Fragment(newValue, offset, fragment.userData))
                } else {
                    removedChars += fragment.value.length
                    it.remove()
                }
            }
        }
        return removedChars
    }

    fun addNewCode(offset: Int, value: CharSequence, length: Int, userData: T): Boolean {
        // Only length is checked; the stored fragment uses value's own length.
        if (length <= 0) return false
        var newFragment = Fragment(value, offset, userData)
        val iterator = fragments.listIterator()
        while (iterator.hasNext()) {
            val fragment = iterator.next()
            // Each merge widens newFragment, so later fragments are tested against the grown
            // range.
            val merged = newFragment.merge(fragment) ?: continue
            iterator.remove()
            newFragment = merged
        }
        fragments.add(newFragment)
        // The merged fragment is appended last, so the list is re-sorted by offset.
        fragments.sort()
        return true
    }

    fun copy(): List<Fragment<T>> = fragments.toList()
    fun clear() = fragments.clear()

    /**
     * The iterator walks the live list, so changes made through it change this object directly.
     */
    fun process(consumer: Consumer<MutableListIterator<Fragment<T>>>) {
        consumer.accept(fragments.listIterator())
    }
}
