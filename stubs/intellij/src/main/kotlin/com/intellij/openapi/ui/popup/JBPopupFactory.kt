// Stand-in for the IntelliJ Platform: builds plain popups and balloons.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.standin.UiData
import com.intellij.ui.popup.list.ListPopupImpl
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.event.HyperlinkListener

open class JBPopupFactory {
    enum class ActionSelectionAid { NUMBERING, ALPHA_NUMBERING, SPEEDSEARCH, MNEMONICS }

    fun createMessage(text: String): JBPopup = JBPopup(JLabel(text).apply { border = BorderFactory.createEmptyBorder(4, 8, 4, 8) })

    /**
     * preferableFocusComponent is ignored by this stub.
     */
    fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder = ComponentPopupBuilder(content)

    fun createHtmlTextBalloonBuilder(htmlContent: String, messageType: MessageType?, listener: HyperlinkListener?): BalloonBuilder {
        val pane = JEditorPane("text/html", htmlContent).apply {
            isEditable = false
            border = BorderFactory.createEmptyBorder(6, 10, 6, 10)
            messageType?.let { background = it.popupBackground }
            listener?.let(::addHyperlinkListener)
        }
        return BalloonBuilder(pane)
    }

    /**
     * aid and showNumbers are ignored, and separators are dropped from the list, while the
     * platform's action group popup shows separators and applies the selection aid.
     */
    fun createActionGroupPopup(title: String?, group: ActionGroup, dataContext: DataContext, aid: ActionSelectionAid?, showNumbers: Boolean): ListPopup {
        val actions = group.getChildren(null).filter { it !is Separator }
        val step = object : BaseListPopupStep<AnAction>(title, actions) {
            override fun getTextFor(value: AnAction): String = value.templatePresentation.text ?: value.toString()
            override fun onChosen(selectedValue: AnAction, finalChoice: Boolean): PopupStep<*>? {
                UiData.perform(selectedValue, dataContext, "popup")
                return PopupStep.FINAL_CHOICE
            }
        }
        return ListPopupImpl(null, step)
    }

    companion object {
        private val instance = JBPopupFactory()
        @JvmStatic fun getInstance(): JBPopupFactory = instance
    }
}
