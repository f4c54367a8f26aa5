/*
 * Line marker that places the plugin icon on the left of the gutter over the element's whole text
 * range, using the same bundle message as its tooltip and its accessible name. Its renderer wraps
 * one GenerateTestAction for that element, serving as the click action and as the only entry in
 * the popup menu.
 */
package com.syderix.sberai.widget.marker

import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.psi.PsiElement
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons

class TestGenerationHint(element: PsiElement) : LineMarkerInfo<PsiElement>(
    element,
    element.textRange,
    TellaVanIcons.gutter,
    { TellaVanBundle.message("giga.code.test.generation.line.marker.tooltip") },
    null,
    GutterIconRenderer.Alignment.LEFT,
    { TellaVanBundle.message("giga.code.test.generation.line.marker.tooltip") }
) {
    override fun createGutterRenderer(): GutterIconRenderer {
        // The lambda captures the marker's element, which GenerateTestAction reads when it runs.
        val testGenAction = GenerateTestAction { element }
        val group = DefaultActionGroup().apply { add(testGenAction) }
        return TestGenerationGutterIconRenderer(this, group, testGenAction)
    }

    class TestGenerationGutterIconRenderer(
        info: LineMarkerInfo<PsiElement>,
        private val group: ActionGroup,
        private val action: AnAction?
    ) : LineMarkerInfo.LineMarkerGutterIconRenderer<PsiElement>(info) {
        override fun getPopupMenuActions() = group

        /**
         * Marks the icon as navigable, so clicking it runs getClickAction.
         */
        override fun isNavigateAction() = true

        override fun getClickAction() = action
    }
}
