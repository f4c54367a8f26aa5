/*
 * Records each completion lookup it is handed as one JSON line in a per-day file under basePath.
 * spyEvent sorts every lookup item by source and builds PredictionInfo entries. Only when the
 * provider yields a context for the lookup does it wrap them in a CompletionInfo and pass that to
 * spy, which serializes the record and appends it. Write failures are dropped after a debug log.
 */
package com.syderix.sberai.service.generation.rnd

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.completion.lookup.TellaVanCompletion
import com.syderix.sberai.completion.lookup.TellaVanCompletionProvider
import com.syderix.sberai.util.openapi.PluginUtils
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant

class SpyServiceImpl(
    private val basePath: String,
    private val objectMapper: ObjectMapper
) : SpyService {

    companion object {
        private val log = Logger.getInstance(SpyServiceImpl::class.java)
    }

    private fun spy(completionInfo: CompletionInfo) {
        // With epoch millis, %tF gives the local-zone date as yyyy-MM-dd, so all events from one
        // day share a file.
        val file = Path.of(basePath, String.format("jarvis-rnd-%tF.txt", Instant.now().toEpochMilli()))
        try {
            // Each record is one JSON document ending in CRLF, so the file reads as line-delimited
            // JSON.
            val data = (objectMapper.writeValueAsString(completionInfo) + "\r\n").toByteArray(Charsets.UTF_8)
            // CREATE plus APPEND starts the day's file on first write and adds to it afterwards;
            // nothing is truncated.
            Files.write(
                file, data,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND,
                StandardOpenOption.WRITE
            )
        } catch (ex: IOException) {
            // The event is lost; the error shows only in debug logging.
            log.debug(ex)
        }
    }

    override fun spyEvent(lookup: Lookup) {
        // Predictions keep the order of lookup.items.
        val predictions: MutableList<PredictionInfo> = ArrayList<PredictionInfo>()
        for (lookupElement in lookup.items) {
            // A TellaVanCompletion instance comes first; otherwise any class whose simple name
            // contains TabNineCompletion counts as TABNINE, and everything else is OTHER.
            val type = if (lookupElement.`object` is TellaVanCompletion) PredictionSourceType.TELLAVAN
            else lookupElement.`object`.javaClass.simpleName.let { if (it.contains("TabNineCompletion")) PredictionSourceType.TABNINE else PredictionSourceType.OTHER }
            when (type) {
                PredictionSourceType.TELLAVAN -> {
                    val tellaVan = lookupElement.`object` as TellaVanCompletion
                    // The weight is rounded and shown as a percentage, e.g. 87.6 becomes "88%".
                    predictions.add(
                        PredictionInfo(PredictionSourceType.TELLAVAN, tellaVan.completion, Math.round(tellaVan.weight).toString() + "%")
                    )
                }
                PredictionSourceType.TABNINE -> try {
                    // Tabnine's completion class is not on the classpath, so its detail is read reflectively
                    val tnc = lookupElement.`object`
                    // getField sees only public fields, so a non-public detail throws
                    // NoSuchFieldException and the item is skipped.
                    val field = tnc.javaClass.getField("detail")
                    val detail: String = (field[tnc] as String).trim()
                    predictions.add(
                        PredictionInfo(PredictionSourceType.TABNINE, lookupElement.lookupString, detail)
                    )
                } catch (e: Exception) {
                    // Missing or inaccessible fields are skipped silently; anything else, such as
                    // a null detail failing the String cast, is logged as a warning, and the item
                    // is still left out.
                    if (!(e is NoSuchFieldException || e is IllegalAccessException)) {
                        Logger.getInstance(PluginUtils::class.java).warn("Tabnine lookup error", e)
                    }
                }
                else -> predictions.add(PredictionInfo(PredictionSourceType.OTHER, lookupElement.lookupString))
            }
        }
        // Without a context for this lookup nothing is written and the collected predictions are
        // discarded; datetime keeps its default, the construction time.
        TellaVanCompletionProvider.getContext(lookup)?.also {
            spy(
                CompletionInfo(
                    fileName = it.filename,
                    line = it.line, column = it.column,
                    predictions = predictions,
                    context = it.context.context
                )
            )
        }
    }
}
