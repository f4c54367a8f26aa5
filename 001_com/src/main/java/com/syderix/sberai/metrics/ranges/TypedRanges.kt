/*
 * Keeps typed spans of a text buffer in one list, assumed sorted by offset and not overlapping,
 * and rewrites that list in place when the text is edited. Each edit goes through update. It first
 * runs remove, which cuts the deleted span out of the ranges and shifts later ranges left. It then
 * runs insert, which places the new span and shifts later ranges right. Every range these passes
 * rebuild gets its type through the copy function.
 */
package com.syderix.sberai.metrics.ranges

/**
 * List of typed ranges (for example AI-generated completion ranges) in an opened file.
 * The ranges are expected to be sorted by `offset`.
 *
 * After changing the file contents at `offset`, having removed `oldLength` characters and added `newLength`,
 * call [update]: the removed part is cut out of the overlapping ranges, the following ranges are shifted,
 * and the new range is either merged into an enclosing range of the same type or splits an enclosing range
 * of another type.
 */
class TypedRanges<T>(
    source: Collection<Range<T>> = emptyList(),
    private val copy: (T) -> T
) : Iterable<TypedRanges.Range<T>> {
    data class Range<T>(val offset: Int, val length: Int, val type: T) : Comparable<Range<T>> {
        /**
         * The end is exclusive: a range at offset 3 with length 4 has end 7.
         */
        val end get() = offset + length

        override operator fun compareTo(other: Range<T>): Int =
            offset compareTo other.offset

        /**
         * Joins two ranges of equal type that overlap or just touch, otherwise returns null; for
         * example, (offset 2, length 3) and (5, 4) give (2, 7).
         */
        fun merge(b: Range<T>, copy: (T) -> T): Range<T>? =
            if ((b.offset <= end && b.end >= offset) && type == b.type)
                copy(offset = minOf(offset, b.offset), length = maxOf(end, b.end) - minOf(offset, b.offset), type = copy(type))
            else null
    }

    private val ranges: MutableList<Range<T>> = source.toMutableList()

    internal fun reportError(
        offset: Int,
        oldLength: Int,
        newLength: Int,
        type: T,
        e: Exception
    ) {
        // Always throws, and wraps e with the edit arguments and a dump of the current ranges.
        throw IllegalStateException("offset=$offset, oldLength=$oldLength, newLength=$newLength, type=$type, ranges=$ranges", e)
    }

    private fun remove(offset: Int, length: Int) {
        if (length <= 0) return
        val end = offset + length
        // Holds the left remnant of a range cut at offset; it is taken out of the list and put
        // back at the next kept range, so it can merge with that range's right remnant when the
        // types match.
        var head: Range<T>? = null
        ranges.listIterator().apply {
            while(hasNext()) {
                val r = next()
                if (r.end <= offset)
                ; // similar to nothing interesting
                else if (r.offset >= end)
                    r.copy(offset = r.offset - length, type=copy(r.type)).apply {
                        if (head != null) {
                            // This can only succeed when r began exactly at end, since its shifted
                            // start then equals head's end.
                            val m = head!!.merge(this, copy)
                            if (m != null) {
                                set(m)
                            } else {
                                set(head!!)
                                // add places this after head, which keeps the offset order.
                                add(this)
                            }
                            head = null
                        } else {
                            set(this)
                        }
                    }
                else if (r.offset < offset && r.end > end) {
                    check(head == null) { "Invalid state - head range is not null: $head!" }
                    set(r.copy( length = r.length - length, type = copy(r.type) ))
                }
                else if (r.offset < offset)
                    r.copy( length = offset - r.offset, type = copy(r.type) ).apply {
                        if (head == null) head = this else error("Already have head range: $head, can't set to $this!")
                        remove()
                    }
                else if (r.end > end)
                    // The right remnant starts at end minus length, which is offset; for example,
                    // removing 5..15 from a range 10..20 leaves 5..10.
                    r.copy( offset = end - length, length = r.end - end, type = copy(r.type) ).apply {
                        if (head != null) {
                            head!!.merge(this, copy)?.also {
                                set(it)
                            } ?: apply { set(head!!); add(this)}
                        } else set(this)
                        head = null
                    }
                else
                    remove()
            }

            // Every range after head was deleted, so head goes last.
            if (head != null)
                add(head!!)
        }
    }

    private fun insert(newOffset: Int, newLength: Int, newType: T) {
        if (newLength <= 0) return
        val newRange = Range(newOffset, newLength, newType)
        var inserted = false
        ranges.listIterator().apply {
            while(hasNext()) {
                val r = next()
                // A range that ends exactly at newOffset is left alone, so text added right after
                // it is not absorbed into it.
                if (r.end <= newOffset)
                ; // similar to nothing interesting
                else if (r.offset < newOffset)
                    if (inserted)
                        error("Already inserted!")
                    else if (r.type == newType)
                        set(r.copy(length = r.length + newLength, type = copy(r.type))).apply { inserted = true }
                    else r.copy(length = newOffset - r.offset, type = copy(r.type)).let { head -> r.copy(offset = newOffset + newLength, length = r.length - head.length, type = copy(r.type)).let { tail ->
                        set(head)
                        // The new range goes between head and tail; for example, a range (0, 10)
                        // of another type hit by insert(4, 3) becomes (0, 4), (4, 3) and (7, 6).
                        add(newRange)
                        add(tail)
                    } }.apply { inserted = true }
                else
                    r.copy(offset = r.offset + newLength, type=copy(r.type)).also {
                        // The first range at or after newOffset marks where the new range goes,
                        // and every range from there on shifts right by newLength.
                        if (!inserted) {
                            set(newRange)
                            add(it)
                            inserted = true
                        } else set(it)
                    }
            }

            // No range reached past newOffset, so the new range goes at the end.
            if (!inserted)
                ranges.add(newRange)
        }
    }

    fun update(offset: Int, oldLength: Int, newLength: Int, type: T) {
        // Removal runs first so that insert works at the same offset in post-deletion positions.
        remove(
            offset = offset,
            length = oldLength,
        )
        insert(
            newOffset = offset,
            newLength = newLength,
            newType = type,
        )
    }

    /**
     * Returns a copy, so later updates do not change it.
     */
    fun toList() = ranges.toList()

    fun size() = ranges.size
    fun isEmpty() = ranges.isEmpty()

    override fun iterator() = ranges.iterator()
}
