// Stand-in for the IntelliJ Platform: a line diff (Myers) of two texts.
package com.intellij.diff.comparison

import com.intellij.diff.fragments.LineFragment
import com.intellij.diff.fragments.LineFragmentImpl
import com.intellij.openapi.progress.ProgressIndicator

enum class ComparisonPolicy { DEFAULT, TRIM_WHITESPACES, IGNORE_WHITESPACES }

class DiffTooBigException : RuntimeException("Diff is too big")

class ComparisonManager {
    /**
     * The indicator is never checked, so unlike the platform's comparison this one cannot be
     * cancelled.
     */
    fun compareLines(text1: CharSequence, text2: CharSequence, policy: ComparisonPolicy, indicator: ProgressIndicator): List<LineFragment> {
        val s1 = lineStarts(text1)
        val s2 = lineStarts(text2)
        val a = keys(text1, s1, policy)
        val b = keys(text2, s2, policy)
        var pre = 0
        while (pre < a.size && pre < b.size && a[pre] == b[pre]) pre++
        var suf = 0
        while (suf < a.size - pre && suf < b.size - pre && a[a.size - 1 - suf] == b[b.size - 1 - suf]) suf++
        val matches = myers(a.subList(pre, a.size - suf), b.subList(pre, b.size - suf))?.map { (i, j) -> (i + pre) to (j + pre) }
            ?: emptyList()
        val all = (0 until pre).map { it to it } + matches + (0 until suf).map { (a.size - suf + it) to (b.size - suf + it) }
        val result = ArrayList<LineFragment>()
        var i = 0
        var j = 0
        for ((mi, mj) in all + (a.size to b.size)) {
            if (mi > i || mj > j) result.add(LineFragmentImpl(i, mi, j, mj, start(s1, i, mi), s1[mi], start(s2, j, mj), s2[mj]))
            i = mi + 1
            j = mj + 1
        }
        return result
    }

    /** A changed last line (it has no line break) takes the break before it, so that both sides stay alike. */
    private fun start(starts: IntArray, line: Int, end: Int) = if (end == starts.size - 1 && end > line && line > 0) starts[line] - 1 else starts[line]

    /** Start offsets of the lines, plus the text length as the end. */
    private fun lineStarts(text: CharSequence): IntArray {
        val starts = arrayListOf(0)
        for (k in text.indices) if (text[k] == '\n') starts.add(k + 1)
        return (starts + text.length).toIntArray()
    }

    private fun keys(text: CharSequence, starts: IntArray, policy: ComparisonPolicy): List<String> = (0 until starts.size - 1).map { n ->
        val line = text.subSequence(starts[n], starts[n + 1]).toString().removeSuffix("\n")
        when (policy) {
            ComparisonPolicy.DEFAULT -> line
            ComparisonPolicy.TRIM_WHITESPACES -> line.trim()
            ComparisonPolicy.IGNORE_WHITESPACES -> line.filterNot { it.isWhitespace() }
        }
    }

    /** Matching line pairs in ascending order, or null (no matches kept) when the edit distance is too large. */
    private fun myers(a: List<String>, b: List<String>): List<Pair<Int, Int>>? {
        val n = a.size
        val m = b.size
        val max = n + m
        if (n == 0 || m == 0) return emptyList()
        val off = max + 1
        val v = IntArray(2 * max + 3)
        val trace = ArrayList<IntArray>()
        loop@ for (d in 0..max) {
            // Past MAX_EDITS the stub gives up and compareLines reports the whole differing middle
            // as one fragment, where the platform throws DiffTooBigException.
            if (d > MAX_EDITS) return null
            trace.add(v.copyOfRange(off - d - 1, off + d + 2))
            for (k in -d..d step 2) {
                var x = if (k == -d || (k != d && v[off + k - 1] < v[off + k + 1])) v[off + k + 1] else v[off + k - 1] + 1
                var y = x - k
                while (x < n && y < m && a[x] == b[y]) { x++; y++ }
                v[off + k] = x
                if (x >= n && y >= m) break@loop
            }
        }
        val pairs = ArrayList<Pair<Int, Int>>()
        var x = n
        var y = m
        for (d in trace.indices.reversed()) {
            val vs = trace[d]
            val k = x - y
            val prevK = if (k == -d || (k != d && vs[k - 1 + d + 1] < vs[k + 1 + d + 1])) k + 1 else k - 1
            val prevX = vs[prevK + d + 1]
            val prevY = prevX - prevK
            while (x > prevX && y > prevY) { pairs.add(x - 1 to y - 1); x--; y-- }
            x = prevX
            y = prevY
        }
        return pairs.reversed()
    }

    companion object {
        private const val MAX_EDITS = 3000

        /**
         * A new instance per call, unlike the platform, which returns one application service.
         */
        @JvmStatic fun getInstance(): ComparisonManager = ComparisonManager()
    }
}
