/*
 * A search box that sends every text change to a callback and shows results in a popup below its
 * editor. The owner is expected to call updateSearchResults after handling a query, and each call
 * replaces the previous popup.
 */
package com.syderix.sberai.widget.common

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.SearchTextField
import com.syderix.sberai.util.openapi.PopupUtils
import com.syderix.sberai.util.openapi.showPopupAtBottomLeftCorner
import com.syderix.sberai.widget.TellaVanBundle
import javax.swing.event.DocumentEvent

class SearchField<V>(
  private val onSearchQueryChanged: (String) -> Unit,
  private val popupFactory: (List<V>) -> JBPopup,
) : SearchTextField(false) {

  private var popup = PopupUtils.createMessagePopup(TellaVanBundle.message("giga.code.search.field.nothing.found.popup.text"))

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
    // The old popup is closed first, so at most one is shown, and clearing the text leaves none
    // open.
    popup.cancel()
    if (text.isEmpty()) return
    popup = popupFactory(items)
    popup.showPopupAtBottomLeftCorner(textEditor)
  }
}
