/*
 * Turns old code plus generated text into a DiffRequest. It diffs two candidates line by line, the
 * generated text alone and the text joined with prefix and suffix, and keeps the one that changes
 * fewer characters.
 */
package com.syderix.sberai.inline

import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.diff.fragments.DiffFragment
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.syderix.sberai.util.string.StringUtils

object DiffUtils {
    fun compare(left: String, right: String): List<DiffFragment> {
        // Line-level comparison with the default policy, run under an empty progress indicator.
        return ComparisonManager.getInstance().compareLines(
            left,
            right,
            ComparisonPolicy.DEFAULT,
            EmptyProgressIndicator()
        )
    }

    fun sumOfChanges(f: DiffFragment): Int {
        // Counts the characters touched on both sides: left 5..8 and right 5..12 give 3 + 7 = 10.
        return f.endOffset2 - f.startOffset2 + (f.endOffset1 - f.startOffset1)
    }

    fun composeNewCode(oldCode: String, prefix: String, generated: String, suffix: String): DiffRequest {
        val combined = StringUtils.concatenateWithIntersection(prefix, generated, suffix)

        val fragmentCombined = compare(oldCode, combined)
        val fragmentsGenerated = compare(oldCode, generated)

        val lenCombined = fragmentCombined.sumOf { sumOfChanges(it) }
        val lenGenerated = fragmentsGenerated.sumOf { sumOfChanges(it) }

        // On a tie the combined text is kept.
        return if (lenGenerated < lenCombined) {
            DiffRequest(oldCode, generated, fragmentsGenerated)
        } else {
            DiffRequest(oldCode, combined, fragmentCombined)
        }
    }
}
