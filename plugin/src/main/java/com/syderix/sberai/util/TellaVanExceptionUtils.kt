/*
 * Turns failures from the chat client and agent into localized, user-facing messages, returning
 * null when no specific text applies. The public mapper picks a bundle key by exception type, and
 * response errors go through a private overload that checks HTTP status, then the error code.
 * Chosen messages have their placeholders filled by substitute, which inserts support HTML built
 * for the current distribution and the trace id. Distribution and user details are read at each
 * access, since the support text and tracker link are getters rather than stored values.
 */
package com.syderix.sberai.util

import com.intellij.openapi.application.ApplicationNamesInfo
import com.syderix.sberai.agent.koog.IncompleteToolCallException
import com.syderix.sberai.client.TellaVanClientResponseException
import com.syderix.sberai.client.TellaVanClientTimeoutException
import com.syderix.sberai.client.TellaVanError
import com.syderix.sberai.service.settings.TellaVanDistribution
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.util.openapi.PluginUtils
import com.syderix.sberai.widget.TellaVanBundle
import org.apache.http.client.utils.URIBuilder
import java.util.UUID

object TellaVanExceptionUtils {
    private const val SUPPORT = "{support}"
    private const val TRACE_ID = "{x-trace-id}"
    private const val SIGMA_TEAM_CHAT = "https://chat.corp.example/@AIinDevCommunity"
    private const val SIGMA_TRACKER_BASE = "https://tracker.corp.example/swtr/units/all/createUnit/init?"
    private const val EXT_SUPPORT_LINK = "https://support-portal.example/support"

    /**
     * A null result means the throwable has no dedicated message, so the caller must supply its
     * own fallback text.
     */
    fun mapToUserMessage(e: Throwable): String? =
        when (e) {
            is TellaVanClientTimeoutException -> TellaVanBundle.message("giga.code.chat.settings.message.list.error.timeout")
            is IncompleteToolCallException -> TellaVanBundle.message(
                if (e.outOfOutputTokens) "giga.code.chat.settings.message.list.error.tool_call_out_of_tokens" else "giga.code.chat.settings.message.list.error.incomplete_tool_call"
            )

            is TellaVanClientResponseException -> mapToUserMessage(e)
            else -> null
        }

    private fun mapToUserMessage(e: TellaVanClientResponseException): String? {
        // 402 is checked before tellaVanError, so it wins over any error code.
        if (e.statusCode == 402) {
            return TellaVanBundle.message("giga.code.chat.settings.message.list.error.402")
        }
        // UNKNOWN yields null, like any unmatched throwable. IAM_401 uses a dedicated key only in
        // the EXT distribution, while every other code, including IAM_401 elsewhere, uses the key
        // derived from its code.
        return when (e.tellaVanError) {
            TellaVanError.UNKNOWN -> null
            TellaVanError.IAM_401 ->
                if (TellaVanProperties.getDistribution() == TellaVanDistribution.EXT)
                    e.toUserMessage("giga.code.chat.settings.message.list.error.14011.ext")
                else e.toUserMessage()

            else -> e.toUserMessage()
        }
    }

    /**
     * With no id, the key is built from the error code: code X gives
     * "giga.code.chat.settings.message.list.error.X".
     */
    private fun TellaVanClientResponseException.toUserMessage(id: String? = null): String =
        TellaVanBundle.message(id ?: "giga.code.chat.settings.message.list.error.${tellaVanError.code}")
            .substitute(traceInfo?.traceId)

    /**
     * Only the first occurrence of each placeholder is replaced. A null traceId leaves an empty
     * string.
     */
    fun String.substitute(traceId: UUID?): String {
        // The trace placeholder is searched in the string after the support HTML is inserted. For
        // example, "See {support}, id {x-trace-id}" under ENT becomes "See <a ...>support</a>, id
        // " followed by the UUID.
        var result = this
        var index = indexOf(SUPPORT)
        if (index > -1) {
            result = result.replaceRange(index, index + SUPPORT.length, supportHtml)
        }
        index = result.indexOf(TRACE_ID)
        if (index > -1) {
            result = result.replaceRange(index, index + TRACE_ID.length, traceId?.toString() ?: "")
        }
        return result
    }

    /**
     * UNKNOWN gives an empty string, so the support placeholder simply disappears from the
     * message.
     */
    private val supportHtml: String
        get() = when (TellaVanProperties.getDistribution()) {
            TellaVanDistribution.SIGMA, TellaVanDistribution.ALPHA ->
                TellaVanBundle.message("giga.code.support.team_in.message") +
                    " <a href='$SIGMA_TEAM_CHAT'>SberChat</a> " + TellaVanBundle.message("giga.code.support.or_report_in.message") +
                    " <a href='$sigmaTrackerLink'>SberTrack</a>"

            TellaVanDistribution.ENT -> "<a href='$EXT_SUPPORT_LINK'>support</a>"
            TellaVanDistribution.EXT -> "<a href='$EXT_SUPPORT_LINK'>support</a>"
            TellaVanDistribution.UNKNOWN -> ""
        }

    /**
     * URIBuilder encodes each parameter value, so the multi-line description and non-ASCII summary
     * go safely into the query string.
     */
    private val sigmaTrackerLink: String
        get() = URIBuilder(SIGMA_TRACKER_BASE).apply {
            addParameter("spaceByCreatingUnit", "SSD")
            addParameter("suitByCreatingUnit", "support")
            addParameter("summaryByCreatingUnit", "Сообщить о проблеме с TellaVan")
            addParameter("descriptionByCreatingUnit", sigmaTaskDescription)
            addParameter("priority", "low")
            addParameter("support_group", "gigadev_support")
            addParameter("list_of_service", "list_of_service:tellavan")
            addParameter("request_category", "request_category:error")
            addParameter("tenant", "default")
        }.build().toString()

    /**
     * trimIndent strips the shared leading indentation. Most fields are left blank for the user to
     * fill in, and only the login, the IDE name with edition and the plugin version are filled
     * automatically.
     */
    private val sigmaTaskDescription: String
        get() = """
        ФИО:
        Почта:
        Логин Сигма: ${UserUtils.getUserName()}
        Используемая IDE и её версия: ${ApplicationNamesInfo.getInstance().fullProductNameWithEdition}
        Версия TellaVan: ${PluginUtils.tellaVanPluginVersion}
        Описание проблемы:
        Контактный телефон:
    """.trimIndent()
}
