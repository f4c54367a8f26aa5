/*
 * Supplies the plugin's gutter markers. The fast pass yields nothing, and the slow pass adds
 * test-generation hints only when the TEST_GENERATION feature flag and the enableTestGeneration
 * setting are both on, leaving the choice of elements to TestGenerationHintProvider.
 */
package com.syderix.sberai.widget.marker

import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.LineMarkerProviderDescriptor
import com.intellij.psi.PsiElement
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.marker.providers.TestGenerationHintProvider

import javax.swing.Icon

class TellaVanLineMarkerProvider : LineMarkerProviderDescriptor() {
    override fun getName() = TellaVanBundle.message("giga.code.line.marker.name")

    override fun getIcon(): Icon? = TellaVanIcons.gutter

    /**
     * Returning null means no marker is produced for a single element here; every marker comes
     * from collectSlowLineMarkers.
     */
    override fun getLineMarkerInfo(element: PsiElement): LineMarkerInfo<*>? = null

    override fun collectSlowLineMarkers(
        psiElements: List<PsiElement>,
        result: MutableCollection<in LineMarkerInfo<*>>
    ) {
        // Both the feature flag and the user setting must be true; if either is off, result is
        // left untouched.
        if (Feature.TEST_GENERATION.isEnabled && AppSettingsState.getInstance().enableTestGeneration)
            TestGenerationHintProvider.provide(psiElements, result)
    }
}
