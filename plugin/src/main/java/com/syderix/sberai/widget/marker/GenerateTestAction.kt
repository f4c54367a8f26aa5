/*
 * Gutter action that opens the test-generation tab for the element supplied by elementRef. Its
 * enabled state requires the supplier to return an element and AppSettingsState.isTestsEnabled to
 * be set.
 */
package com.syderix.sberai.widget.marker

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.PsiElement
import com.syderix.sberai.lifecycle.util.TellaVanToolWindows
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons

class GenerateTestAction(
    private val elementRef: () -> PsiElement?
) : AnAction(
    TellaVanBundle.message("giga.code.action.generate.test.text"),
    null,
    TellaVanIcons.gutter
) {
    override fun actionPerformed(e: AnActionEvent) {
        // The supplier itself is passed on, so the element is resolved when the tab needs it.
        TellaVanToolWindows.activateTestTab(elementRef)
    }

    override fun update(e: AnActionEvent) {
        // The enabled flag is set in a task queued on the application's event thread, not during
        // the update call itself.
        ApplicationManager.getApplication().invokeLater {
            e.presentation.isEnabled = elementRef() != null &&
                    AppSettingsState.isTestsEnabled
        }
    }
}
