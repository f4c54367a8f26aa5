/*
 * Supplies Java completion support whose import handler is a JavaImportHandler, created lazily on
 * first access and then reused by this instance.
 */
package com.tellavan.completion

import com.syderix.sberai.completion.lang.CompletionLanguageSupport
import com.syderix.sberai.completion.lang.ImportHandler

/**
 * [CompletionLanguageSupport] implementation for Java.
 */
class CompletionJavaSupport : CompletionLanguageSupport {
  override val importHandler: ImportHandler by lazy {
    JavaImportHandler()
  }
}
