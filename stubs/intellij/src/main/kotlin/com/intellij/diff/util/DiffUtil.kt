// Stand-in for the IntelliJ Platform: diff helpers.
package com.intellij.diff.util

import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.util.base.TextDiffSettingsHolder.TextDiffSettings
import com.intellij.diff.tools.util.text.TextDiffProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project

object DiffUtil {
    @JvmStatic
    fun createTextDiffProvider(project: Project?, request: DiffRequest, settings: TextDiffSettings, rediff: Runnable, disposable: Disposable): TextDiffProvider {
        val policy = if (settings.isIgnoreWhitespaces && request.getUserData(DiffUserDataKeys.DO_NOT_IGNORE_WHITESPACES) != true) ComparisonPolicy.IGNORE_WHITESPACES else ComparisonPolicy.DEFAULT
        // rediff and disposable go unused, so unlike the platform's provider, a change of settings
        // never triggers a rediff.
        return TextDiffProvider { t1, t2, indicator -> ComparisonManager.getInstance().compareLines(t1, t2, policy, indicator) }
    }
}
