// Stand-in for the IntelliJ Platform (Kotlin plug-in): without resolution no import fixes are offered.
package org.jetbrains.kotlin.idea.codeInsight

import org.jetbrains.kotlin.idea.codeinsight.api.classic.quickfixes.KotlinImportQuickFixAction
import org.jetbrains.kotlin.psi.KtExpression

open class KotlinReferenceImporterFacility {
    open fun createImportFixesForExpression(expression: KtExpression): Sequence<KotlinImportQuickFixAction<*>> = emptySequence()

    companion object {
        private val instance = KotlinReferenceImporterFacility()
        @JvmStatic fun getInstance(): KotlinReferenceImporterFacility = instance
    }
}
