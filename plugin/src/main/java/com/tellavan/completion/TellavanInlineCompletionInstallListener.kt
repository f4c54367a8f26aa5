/*
 * Attaches the shared inline completion event listener to each editor's handler when the handler
 * is installed, tying it to the plugin-wide disposable. It detaches the listener explicitly when
 * the handler is uninstalled.
 */
package com.tellavan.completion

import com.intellij.codeInsight.inline.completion.InlineCompletionHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionInstallListener
import com.intellij.openapi.editor.Editor
import com.syderix.sberai.lifecycle.plugin.TellaVanPluginDisposable

class TellavanInlineCompletionInstallListener : InlineCompletionInstallListener {

  override fun handlerInstalled(editor: Editor, handler: InlineCompletionHandler) {
    handler.addEventListener(TellavanInlineCompletionEventListener, TellaVanPluginDisposable.getInstance())
  }

  override fun handlerUninstalled(editor: Editor, handler: InlineCompletionHandler) {
    handler.removeEventListener(TellavanInlineCompletionEventListener)
  }
}
