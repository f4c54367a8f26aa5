/*
 * Text field that reports every edit to onSearchQueryChanged and shows results in a popup built by
 * popupFactory. Results reach it only through updateSearchResults.
 */
package com.syderix.sberai.widget.common

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.SearchTextField
import com.syderix.sberai.util.openapi.PopupUtils
import com.syderix.sberai.util.openapi.showPopupAtBottomLeftCorner

import javax.swing.event.DocumentEvent

class SearchField<V>(
    private val onSearchQueryChanged: (String) -> Unit,
    private val popupFactory: (List<V>) -> JBPopup,
) : SearchTextField(false) {
    private var popup: JBPopup = PopupUtils.createMessagePopup("Nothing found")

    init {
        textEditor.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                onSearchQueryChanged(textEditor.text)
            }
        })
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        textEditor.isEnabled = enabled
    }

    fun updateSearchResults(items: List<V>) {
        // The old popup is closed first, so an empty query leaves no popup open and only the
        // newest popup from this field stays visible.
        popup.cancel()

        if (text.isEmpty()) return

        popup = popupFactory(items)
        popup.showPopupAtBottomLeftCorner(textEditor)
    }
}
