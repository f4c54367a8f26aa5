// Stand-in for the IntelliJ Platform: gutter line markers of PSI elements.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import java.awt.event.MouseEvent
import javax.swing.Icon

fun interface GutterIconNavigationHandler<T : PsiElement> {
    fun navigate(e: MouseEvent, elt: T)
}

open class LineMarkerInfo<T : PsiElement>(
    element: T,
    val range: TextRange,
    val icon: Icon?,
    private val tooltipProvider: ((T) -> String?)?,
    val navigationHandler: GutterIconNavigationHandler<T>?,
    val iconAlignment: GutterIconRenderer.Alignment,
    private val accessibleNameProvider: () -> String,
) {
    val element: T? = element
    val lineMarkerTooltip: String? get() = element?.let { tooltipProvider?.invoke(it) }
    val accessibleName: String get() = accessibleNameProvider()

    open fun createGutterRenderer(): GutterIconRenderer? = icon?.let { LineMarkerGutterIconRenderer(this) }

    open class LineMarkerGutterIconRenderer<T : PsiElement>(val lineMarkerInfo: LineMarkerInfo<T>) : GutterIconRenderer() {
        override fun getIcon(): Icon = lineMarkerInfo.icon ?: com.intellij.icons.AllIcons.General.ContextHelp
        override fun getTooltipText(): String? = lineMarkerInfo.lineMarkerTooltip
        override fun getAlignment(): Alignment = lineMarkerInfo.iconAlignment
        /**
         * Clicking the icon does nothing in this stub. In the platform, the click action calls the
         * navigation handler when there is one.
         */
        override fun getClickAction(): AnAction? = null
        override fun getPopupMenuActions(): ActionGroup? = null
        override fun isNavigateAction(): Boolean = lineMarkerInfo.navigationHandler != null
        override fun equals(other: Any?): Boolean = other is LineMarkerGutterIconRenderer<*> && other.lineMarkerInfo == lineMarkerInfo
        override fun hashCode(): Int = lineMarkerInfo.hashCode()
    }
}

interface LineMarkerProvider {
    fun getLineMarkerInfo(element: PsiElement): LineMarkerInfo<*>?
    fun collectSlowLineMarkers(elements: List<PsiElement>, result: MutableCollection<in LineMarkerInfo<*>>) {}
}

abstract class LineMarkerProviderDescriptor : LineMarkerProvider {
    abstract fun getName(): String?
    open fun getIcon(): Icon? = null
}
