/*
 * Counts, for each document, total, pasted and GIGA_CODE-inserted characters and reports them to
 * MetricsServiceV1. process attaches an instance to a Document's user data on its first GIGA_CODE
 * edit and then feeds it every change. processInternal updates the counters and records each
 * GIGA_CODE insertion as a fragment with a deadline. A delayed CollectorJob later takes the
 * expired fragments, keeps those whose text is still mostly unchanged, and sends the counter
 * deltas since the last send.
 */
package com.syderix.sberai.metrics.v1

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.util.concurrency.EdtExecutorService
import com.syderix.sberai.metrics.Levenshtein
import com.syderix.sberai.metrics.fragments.TextFragments
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.service.statistics.CharSource
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.document.DocumentUtils
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

/**
 * delay is how long an inserted fragment waits before it is compared against the document.
 */
internal class DocumentMetricsV1(
  private val owner: Document,
  private val delay: Duration,
) {

  private val fragments = TextFragments<Instant>()
  private var totalChars = 0L
  /**
   * Each prev value holds the total that was last sent, so each send reports only the difference.
   */
  private var prevTotalChars = 0L
  private var pastedChars = 0L
  private var prevPastedChars = 0L

  internal inner class CollectorJob : Runnable {

    override fun run() {
      try {
        // Other exceptions are caught and logged, so a failed run does not escape to the executor.
        send(collect(fragments))
      } catch (e: InterruptedException) {
        // restore interruption status for thread
        Thread.currentThread().interrupt()
      } catch (e: Exception) {
        logger.warn("Job failed!", e)
      }
    }

    private fun collect(fragments: TextFragments<Instant>): Collector {
      val now = Instant.now()
      val result = Collector(owner)
      fragments.process { iterator ->
        while (iterator.hasNext()) {
          val range = iterator.next()
          // Only fragments whose deadline has passed are removed and counted; the rest wait for a
          // later job.
          if (now.isAfter(range.userData)) {
            iterator.remove()
            result.collect(range)
          }
        }
      }
      return result
    }

    private fun send(collector: Collector) {
      // Nothing is sent for a document without a file or with an unknown language, and the prev
      // counters stay as they are, so those deltas carry over into the next send.
      FileDocumentManager.getInstance().getFile(owner)?.let { file ->
        Language.fromVirtualFile(file).takeIf { it != Language.UNKNOWN }?.let { language ->
          MetricsServiceV1.getInstance().add(
            language = language,
            totalDelta = totalChars - prevTotalChars,
            pastedDelta = pastedChars - prevPastedChars,
            aiDelta = collector.aiDelta,
          ).also {
            prevTotalChars = totalChars
            prevPastedChars = pastedChars
          }
        }
      }
    }
  }

  internal class Collector(private val owner: Document) {

    var aiDelta = 0L
      private set

    fun collect(fragment: TextFragments.Fragment<Instant>) {
      val doc = owner
      // If the document is now shorter than the fragment's end, the fragment can't be compared and
      // is skipped with a warning.
      if (doc.text.length < fragment.offset + fragment.value.length) {
        logger.warn(
          "Can't collect document metrics – document changed and doesn't match range: "
            + "document.length=${doc.textLength}, rangeStart=${fragment.offset}, rangeEnd=${fragment.end}"
        )
      } else {
        val text = doc.getText(TextRange.from(fragment.offset, fragment.value.length))
        val levNorm = Levenshtein.normalized(fragment.value, text)
        // A normalized distance below 0.5 counts the fragment's full stored length; example: a
        // 40-char fragment at 0.3 adds 40.
        if (levNorm < 0.5) {
          aiDelta += fragment.value.length
        }
      }
    }

  }

  private fun scheduleJob() {
    // Runs after delay plus five seconds, truncated to whole seconds, so fragments due at now +
    // delay have expired; example: a 30 s delay gives 35 s.
    EdtExecutorService.getScheduledExecutorInstance().schedule(
      CollectorJob(),
      delay.plusSeconds(5).toSeconds(),
      TimeUnit.SECONDS,
    )
  }

  private fun processInternal(event: DocumentEvent) {
    // updateOffsets moves the tracked fragments for the edit, and the count it returns, when
    // positive, is taken off totalChars.
    val removedChars = fragments.updateOffsets(event.offset, event.oldLength, event.newLength)
    if (removedChars > 0) {
      totalChars -= removedChars
    }
    event.newLength.takeIf { it > 0 }?.let { newLength ->
      totalChars += newLength
      val charSource = DocumentUtils.getCharSource(event)
      if (charSource == CharSource.PASTED) {
        pastedChars += newLength
      }
      if (charSource == CharSource.GIGA_CODE) {
        // A job is scheduled only when addNewCode returns true.
        if (fragments.addNewCode(event.offset, event.newFragment, newLength, Instant.now() + delay)) {
          scheduleJob()
        }
      }
      if (logger.isDebugEnabled) {
        logger.debug("$event, charSource=$charSource, totalChars=$totalChars, gcChars=${fragments.lengthInChars} pastedChars=$pastedChars")
      }
    }
  }

  companion object {

    private val logger = Logger.getInstance(DocumentMetricsV1::class.java)
    private val USER_DATA_KEY: Key<DocumentMetricsV1> = Key.create("DOC_METRICS")

    private fun isTellaVan(event: DocumentEvent) =
      CharSource.GIGA_CODE == DocumentUtils.getCharSource(event)

    @JvmStatic
    fun process(event: DocumentEvent) {
      val doc = event.document
      var metrics = doc.getUserData(USER_DATA_KEY)
      // A document gets an instance only on a GIGA_CODE edit, so earlier edits are never counted;
      // the edit that creates the instance is itself processed below.
      if (metrics == null && isTellaVan(event)) {
        metrics = DocumentMetricsV1(doc, TellaVanProperties.metricsCollectDelay)
        doc.putUserData(USER_DATA_KEY, metrics)
      }
      metrics?.processInternal(event)
    }
  }
}
