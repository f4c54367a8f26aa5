/*
 * Forwards each document change to DocumentMetricsV1.process, which decides whether the document
 * is tracked.
 */
package com.syderix.sberai.metrics.v1

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener

internal class DocumentMetricsListenerV1 : DocumentListener {

  override fun documentChanged(event: DocumentEvent) {
    DocumentMetricsV1.process(event)
  }

}
