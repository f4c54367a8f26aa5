/*
 * creates popups that leave keyboard focus where it was: a plain message popup and a list popup
 * that passes the chosen element to a callback, draws items with a given renderer and limits the
 * visible rows.
 */
package com.syderix.sberai.util.openapi

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.ui.popup.list.ListPopupImpl
import javax.swing.ListCellRenderer

object PopupUtils {

    fun createMessagePopup(message: String): JBPopup {
        return JBPopupFactory.getInstance().createMessage(message).apply {
            setRequestFocus(false)
        }
    }

    fun <V> createListPopup(
        elements: List<V>,
        numElementsCount: Int,
        onChosen: (V) -> Unit,
        renderer: ListCellRenderer<V>,
    ): ListPopup {
        // the step has no title and returns FINAL_CHOICE, so the popup closes after one pick and
        // opens no submenu.
        val step = object : BaseListPopupStep<V>(null, elements) {
            override fun onChosen(selectedValue: V, finalChoice: Boolean): PopupStep<*>? {
                onChosen.invoke(selectedValue)
                return PopupStep.FINAL_CHOICE
            }
        }

        return object : ListPopupImpl(null, step) {
            /**
             * the caller's renderer replaces the popup's default item rendering.
             */
            override fun getListElementRenderer(): ListCellRenderer<*> = renderer
        }.apply {
            setRequestFocus(false)
            // numElementsCount caps how many rows are shown at once, whatever the size of
            // elements.
            setMaxRowCount(numElementsCount)
        }
    }

}
