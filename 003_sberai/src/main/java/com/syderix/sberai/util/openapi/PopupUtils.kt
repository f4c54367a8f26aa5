/*
 * Builds IntelliJ popups that do not take keyboard focus when shown: a plain text message popup,
 * and a list popup that passes the chosen item to a callback and draws its rows with a renderer
 * the caller supplies.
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
        val popup = JBPopupFactory.getInstance().createMessage(message)
        popup.setRequestFocus(false)
        return popup
    }

    fun <V> createListPopup(
        elements: List<V>,
        numElementsCount: Int,
        onChosen: (V) -> Unit,
        renderer: ListCellRenderer<V>
    ): ListPopup {
        val step = object : BaseListPopupStep<V>(null, elements, null) {
            // Returning null ends the step with no submenu, so the popup closes once the callback
            // has run.
            override fun onChosen(selectedValue: V, finalChoice: Boolean): PopupStep<*>? {
                onChosen(selectedValue)
                return null
            }
        }
        val popup = object : ListPopupImpl(null, step) {
            override fun getListElementRenderer(): ListCellRenderer<V> {
                return renderer
            }
        }
        popup.setRequestFocus(false)
        // Caps the number of visible rows; longer lists scroll.
        popup.maxRowCount = numElementsCount
        return popup
    }
}
