/*
 * Keeps text fragments, each a piece of text with a document offset and user data, in a list
 * sorted by offset. addNewCode merges new text with every fragment it overlaps or touches.
 * updateOffsets shifts fragments after a document edit and trims or drops the parts a deletion
 * covered. process hands callers a live iterator over the same list.
 */
package com.syderix.sberai.metrics.fragments

import java.util.function.Consumer
import kotlin.math.max
import kotlin.math.min

class TextFragments<T> {

    private val fragments: MutableList<Fragment<T>> = mutableListOf()

    val isEmpty get(): Boolean = fragments.isEmpty()

    val size get(): Int = fragments.size

    val lengthInChars get(): Int {
        return fragments.sumOf { it.value.length }
    }

    /**
     * Возвращает кол-во удаленных символов
     */
    fun updateOffsets(offset: Int, oldLength: Int, newLength: Int): Int {
        var removedChars = 0
        val listIterator = fragments.listIterator()

        while (listIterator.hasNext()) {
            val fragment = listIterator.next()
            // Only fragments that start at or after the edit offset move; a fragment that starts
            // earlier stays as it is even if the edit falls inside it.
            if (offset <= fragment.offset) {
                fragment.offset += newLength - oldLength
                if (fragment.offset < offset) {
                    // A shift below the edit offset means the deletion covered the fragment's
                    // front: "abcdef" at 10 with an edit at 8 removing 4 chars moves to 6, loses 2
                    // chars and becomes "cdef" at 8.
                    val newValue = fragment.value.takeLast(max(0, fragment.value.length - (offset - fragment.offset)))
                    if (newValue.isNotEmpty()) {
                        removedChars += max(0, fragment.value.length - newValue.length)
                        listIterator.set(Fragment(newValue, offset, fragment.userData))
                    } else {
                        removedChars += fragment.value.length
                        listIterator.remove()
                    }
                }
            }
        }
        return removedChars
    }

    fun addNewCode(offset: Int, value: CharSequence, length: Int, userData: T): Boolean {
        if (length <= 0) {
            return false
        }
        var newFragment = Fragment(value, offset, userData)
        val listIterator = fragments.listIterator()

        while (listIterator.hasNext()) {
            val fragment = listIterator.next()
            if (newFragment.merge(fragment) != null) {
                listIterator.remove()
                newFragment = newFragment.merge(fragment)!!
            }
        }
        fragments.add(newFragment)

        fragments.sort()
        return true
    }

    /**
     * The list is new but holds the same Fragment objects, whose offset updateOffsets changes in
     * place.
     */
    fun copy() : List<Fragment<T>> {
        return fragments.toList()
    }

    fun clear() {
        fragments.clear()
    }

    fun process(consumer: Consumer<MutableListIterator<Fragment<T>>>) {
        consumer.accept(fragments.listIterator())
    }

    data class Fragment<T>(
        val value: CharSequence,
        var offset: Int,
        val userData: T
    ): Comparable<Fragment<T>> {

        val end: Int get() = offset + value.length

        fun merge(b: Fragment<T>): Fragment<T>? {
            val a = this
            // Fragments that merely touch, where one ends exactly where the other starts, still
            // merge; on overlap this fragment's text and userData win.
            if (b.offset > a.end || b.end < a.offset) {
                return null

            }
            val sb = StringBuilder()
            if (b.offset < a.offset) {
                sb.append(b.value.take(a.offset - b.offset))
            }
            sb.append(a.value)
            if (a.end < b.end) {
                sb.append(b.value.takeLast(b.end - a.end))
            }
            return Fragment(sb.toString(), min(a.offset, b.offset), a.userData)
        }

        override fun compareTo(other: Fragment<T>): Int {
            return offset.compareTo(other.offset)
        }
    }
}
