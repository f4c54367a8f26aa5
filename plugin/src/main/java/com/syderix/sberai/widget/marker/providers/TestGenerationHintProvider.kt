package com.syderix.sberai.widget.marker.providers

import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.psi.PsiElement
import com.syderix.sberai.service.generation.tests.LanguageTestGenerationProvider
import com.syderix.sberai.widget.marker.TestGenerationHint

/** Puts a test generation hint on each element some language provider can generate tests for (a method's or class's name). */
object TestGenerationHintProvider {
    fun provide(psiElements: List<PsiElement>, result: MutableCollection<in LineMarkerInfo<*>>) {
        val providers = LanguageTestGenerationProvider.EP.extensionList
        for (element in psiElements) {
            if (providers.any { it.isSupported(element) }) result += TestGenerationHint(element)
        }
    }
}
