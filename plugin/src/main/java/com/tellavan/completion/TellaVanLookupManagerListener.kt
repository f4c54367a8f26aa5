/*
 * Watches for each newly active lookup popup and attaches a listener to it. When an item is about
 * to be selected while the editor's inline completion context holds data under the variant key,
 * that listener fires an IDE telemetry event. It then defers to the default answer, so the
 * selection goes ahead.
 */
package com.tellavan.completion

import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.syderix.sberai.service.logging.model.telemetry.CompletionTelemetry

class TellaVanLookupManagerListener : LookupManagerListener {
  override fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
    // A closed lookup arrives as null, leaving nothing to attach to.
    if (newLookup == null) return

    newLookup.addLookupListener(object : LookupListener {
      override fun beforeItemSelected(event: LookupEvent): Boolean {
        // check if assistant is fired and fire ide
        val editor: Editor = runReadAction {
          event.lookup.editor
        }
        val context = InlineCompletionContext.getOrNull(editor)
        if (context != null) {
          if (context.getUserData(INLINE_COMPLETION_VARIANT_DATA_KEY) != null) {
            CompletionTelemetry.fireIde()
          }
        }
        return super.beforeItemSelected(event)
      }

    })
  }
}
