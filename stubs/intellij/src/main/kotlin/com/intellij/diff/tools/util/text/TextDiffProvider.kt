// Stand-in for the IntelliJ Platform: computes the line fragments a text viewer shows.
package com.intellij.diff.tools.util.text

import com.intellij.diff.fragments.LineFragment
import com.intellij.openapi.progress.ProgressIndicator

fun interface TextDiffProvider {
    fun compare(text1: CharSequence, text2: CharSequence, indicator: ProgressIndicator): List<LineFragment>?
}
