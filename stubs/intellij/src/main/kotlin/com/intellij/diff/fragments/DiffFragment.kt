// Stand-in for the IntelliJ Platform: changed ranges of a diff (side 1 = before, side 2 = after; ends exclusive).
package com.intellij.diff.fragments

interface DiffFragment {
    val startOffset1: Int
    val endOffset1: Int
    val startOffset2: Int
    val endOffset2: Int
}

interface LineFragment : DiffFragment {
    val startLine1: Int
    val endLine1: Int
    val startLine2: Int
    val endLine2: Int
}

class LineFragmentImpl(
    override val startLine1: Int, override val endLine1: Int, override val startLine2: Int, override val endLine2: Int,
    override val startOffset1: Int, override val endOffset1: Int, override val startOffset2: Int, override val endOffset2: Int,
) : LineFragment {
    override fun toString() = "LineFragment [$startLine1, $endLine1) - [$startLine2, $endLine2)"
}
