/*
 * Application-level listener for IDE completion popups. It tracks whether a popup is open, and on
 * selection or cancellation it logs a LookupPluginEvent describing every item, updates completion
 * metrics keyed by the TellaVan context uuid, and passes the lookup to spyService. When the
 * highlighted item changes while the inline-over-lookup feature is on in inline mode, it asks the
 * inline handler for a completion of the text before the caret plus the untyped rest of that item.
 * The history of highlighted items is shared by currentItemChanged, lookupCanceled and
 * clearHistory.
 */
package com.syderix.sberai.completion.lookup.listener

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.psi.util.elementType
import com.syderix.sberai.completion.inline.CompletionPreviewProvider
import com.syderix.sberai.completion.inline.InlineCompletionHandler
import com.syderix.sberai.completion.lookup.TellaVanCompletion
import com.syderix.sberai.completion.lookup.TellaVanCompletionProvider
import com.syderix.sberai.service.generation.rnd.SpyServiceFactory
import com.syderix.sberai.service.logging.CompletionEventMetricService
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.event.call.LookupPluginEvent
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.model.Feature
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

@Service
class TellaVanLookupListener : LookupListener {

    /**
     * Highlighted items in order, with consecutive repeats skipped; only lookupCanceled and
     * clearHistory empty it, itemSelected does not.
     */
    private var history = mutableListOf<LookupElement>()

    /**
     * Set true when a popup appears and false on selection or cancellation; read through shown.
     */
    private val shownFlag = AtomicBoolean(false)
    val shown get() = shownFlag.get()
    /**
     * Path of a log file in the user's home directory, passed to the factory below.
     */
    private val spyServiceDir = "${System.getProperty("user.home")}${File.separator}tellavan-lookup.log"
    private val spyService = SpyServiceFactory.create(spyServiceDir)


    override fun lookupShown(event: LookupEvent) {
        shownFlag.set(true)
    }

    /**
     * Returning false vetoes the lookup's own insertion, so TellaVanCompletion items are never
     * inserted by the default lookup handling.
     */
    override fun beforeItemSelected(event: LookupEvent): Boolean {
        return event.item?.`object` !is TellaVanCompletion
    }

    override fun itemSelected(event: LookupEvent) {
        shownFlag.set(false)

        // When the lookup has no TellaVan context, processEvent returns null, so nothing is logged
        // and spyEvent is not called.
        val e = event.processEvent() ?: return
        e.type = LookupPluginEvent.LookupEventType.LOOKUP_ITEM_SELECTED
        LoggingService.getInstance().log(e)

        e.uuid?.let { uuid ->
            metricService().logEvent(uuid, event.lookup.isInlinePreviewShown)
        }

        spyEvent(event.lookup)
    }

    override fun currentItemChanged(event: LookupEvent) {
        val currentItem = event.lookup.currentItem ?: return
        val lookupString = currentItem.lookupString ?: return
        val lookup = event.lookup ?: return
        val editor = lookup.editor ?: return
        val offset = editor.caretModel.offset

        if (Feature.INLINE_OVER_LOOKUP.isEnabled && AppSettingsState.getInstance().mode == AppSettingsState.Mode.INLINE) {
            // The first item highlighted when the popup opens is only recorded, so no request is
            // made for it. With history [A] and current B a request is made; with [A] and current
            // A it is not. Once two or more items are recorded, every change makes a request.
            if (history.size > 1
                ||
                (history.size == 1 && history.last() != event.lookup.currentItem)) {
                // Compares the string form of the element type with "METHOD"; on a match "(" is
                // appended so the inline text continues after the call's opening parenthesis.
                val isMethod = "${event.lookup.currentItem?.psiElement?.elementType}" == "METHOD"
                val openingBracket = if (isMethod) "(" else ""
                val context = editor.document.text
                InlineCompletionHandler.INSTANCE.retrieveAndShowCompletionLater(
                    editor, offset, context.take(offset).processPrefix(lookupString) + openingBracket
                )
            }
        }

        // Repeated events for the same item do not grow the history.
        if (history.lastOrNull() != event.lookup.currentItem && event.lookup.currentItem != null) {
            history.add(event.lookup.currentItem!!)
        }
    }

    override fun lookupCanceled(event: LookupEvent) {
        shownFlag.set(false)
        // State is reset before the context check, so cancelling always clears it, even for
        // lookups without a TellaVan context.
        history.clear()
        val ctx = TellaVanCompletionProvider.getContext(event.lookup) ?: return
        val e = event.processEvent() ?: return
        e.type = LookupPluginEvent.LookupEventType.LOOKUP_CANCELED

        LoggingService.getInstance().log(e)

        metricService().logLookupCancelled(ctx.uuid, event.lookup.isInlinePreviewShown)
        spyEvent(event.lookup)
    }

    private fun spyEvent(lookup: Lookup) {
        spyService.spyEvent(lookup)
    }

    private val Lookup?.isInlinePreviewShown: Boolean
        get() =  this?.editor?.let { CompletionPreviewProvider.getInstance(it) } != null

    // Returns the part of lookupString that is not already typed at the end of this text
    private fun String.processPrefix(lookupString: String): String {
        val amount = lookupString.length

        // Tries the longest overlap first. For text "foo.pri" and "print": "print" and "prin"
        // fail, "pri" matches, and "nt" is returned. With no overlap the whole string is returned.
        for (i in amount downTo 1) {
            if (this.endsWith(lookupString.take(i))) {
                return lookupString.drop(i)
            }
        }
        return lookupString
    }

    private fun LookupEvent.processEvent(): LookupPluginEvent? {
        val lookupItems = mutableListOf<LookupPluginEvent.LookupItemInfo>()
        val items = lookup.items

        var userChoice = LookupPluginEvent.UserChoice.NOTHING
        var hasTellaVan = false
        var selectedIndex = -1

        items.forEachIndexed { i, lookupElement ->
            if (lookupElement.lookupString.isEmpty()) return@forEachIndexed

            val isTellaVan = lookupElement.`object` is TellaVanCompletion
            // When the event has no item, nothing matches, so userChoice stays NOTHING and
            // selectedIndex stays -1.
            val isSelected = item == lookupElement

            hasTellaVan = hasTellaVan || isTellaVan

            val probability = (if (isTellaVan) {
                (lookupElement.`object` as TellaVanCompletion).weight
            } else {
                // Only TellaVan items carry a weight, so IDE items are logged with 0.0.
                0.0
            })

            if (isSelected) {
                selectedIndex = i
                userChoice = if (isTellaVan)  LookupPluginEvent.UserChoice.TELLAVAN else LookupPluginEvent.UserChoice.IDE
            }

            lookupItems.add(
                LookupPluginEvent.LookupItemInfo(
                i,
                lookupElement.lookupString,
                isSelected,
                isTellaVan,
                probability
            ))
        }

        // Without a TellaVan context nothing is logged and the metric is not updated.
        val ctx = TellaVanCompletionProvider.getContext(lookup) ?: return null

        // Runs for both selection and cancellation, before the caller sets the event type.
        metricService().updateLookupCompletionEvent(ctx.uuid, this, selectedIndex)

        return LookupPluginEvent(
            ctx.uuid,
            context = ctx.context.context,
            postContext = ctx.context.postContext,
            lookupItems = lookupItems,
            filename = ctx.filename,
            language = ctx.language.logValue,
            userChoice = userChoice,
        )
    }


    private fun metricService() = service<CompletionEventMetricService>()


    companion object {
        fun clearHistory() {
            getInstance().history.clear()
        }
        @JvmStatic
        fun getInstance(): TellaVanLookupListener = service()
    }
}
