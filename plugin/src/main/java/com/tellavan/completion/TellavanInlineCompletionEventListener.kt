/*
 * Follows one inline completion request from this plugin's provider to its end, as a singleton
 * added to each editor's handler. onRequest starts a fresh tracker, or clears it for other
 * providers. setModel attaches the fetched model, and onInsert, onAfterInsert or an Escape hide
 * clear the tracker again. A partial insert sets a flag that stops onHide from reporting a
 * cancellation, and it stores the chosen variant on the tracker.
 */
package com.tellavan.completion

import com.intellij.codeInsight.inline.completion.InlineCompletionEventAdapter
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertEnvironment
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.syderix.sberai.completion.inline.InlineCompletionModel
import com.syderix.sberai.service.logging.send

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object TellavanInlineCompletionEventListener : InlineCompletionEventAdapter {
  private val lock = ReentrantLock()
  private val partialAcceptance = AtomicBoolean(false)

  @Volatile
  private var tracker: InlineCompletionTracker? = null

  override fun onRequest(event: InlineCompletionEventType.Request) {
    lock.withLock {
      if (event.provider == TellavanInlineCompletionProvider::class.java) {
        tracker = InlineCompletionTracker(event.request)
        // Reset here so that a partial accept from an earlier request does not silence the next
        // cancellation.
        partialAcceptance.set(false)
      } else {
        tracker = null
      }
    }
  }

  override fun onHide(event: InlineCompletionEventType.Hide) {
    lock.withLock {
      if (tracker == null) return

      // A null model means setModel never ran for this request, for example because the context
      // was invalid.
      if (tracker!!.model == null) return // is not a completion event

      if (partialAcceptance.get()) return // was a partial completion

      val finishType = event.finishType
      // Only Escape counts as a cancellation. Other finish types leave the tracker in place.
      if (finishType == InlineCompletionUsageTracker.ShownEvents.FinishType.ESCAPE_PRESSED) {
        send("completion.hint.cancelled")
        tracker = null
      }
    }
  }

  override fun onAfterInsert(event: InlineCompletionEventType.AfterInsert) {
    lock.withLock {
      tracker = null
    }
  }

  fun setModel(model: InlineCompletionModel) {
    lock.withLock {
      tracker?.apply {
        this.model = model
      }
    }
  }

  fun onInsert(environment: InlineCompletionInsertEnvironment) {
    if (tracker == null) return

    if (tracker!!.model == null) return // is not a completion event

    tracker?.completedVariant = INLINE_COMPLETION_VARIANT_DATA_KEY.get(environment)
    tracker = null
  }

  fun onPartialInsert(variant: InlineCompletionVariant.Snapshot) {
    partialAcceptance.set(true)
    logPartialCompletionEvent(variant)
  }

  private fun logPartialCompletionEvent(variant: InlineCompletionVariant.Snapshot) {
    tracker?.apply {
      completedVariant = INLINE_COMPLETION_VARIANT_DATA_KEY.get(variant.data)
    }
  }
}
