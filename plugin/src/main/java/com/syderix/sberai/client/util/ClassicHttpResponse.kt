/*
 * Reads Apache HttpClient 5 entities into bytes, text or Jsoup documents under a byte limit, and
 * turns responses into typed objects. Every reader goes through readBodyAsByteArray, which
 * enforces the limit, and toContentType supplies the charset. readBody and readRawAndBody read the
 * text first, check the status, then deserialize it with the shared ObjectMapperUtils instance.
 */
package com.syderix.sberai.client.util

import com.syderix.sberai.client.TellaVanClientResponseException

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets

import org.apache.hc.core5.http.ClassicHttpResponse
import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.HttpEntity
import org.apache.hc.core5.http.HttpStatus
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

fun ClassicHttpResponse.isOk(): Boolean =
    code == HttpStatus.SC_OK

private fun throwTooBig(limit: Int): Nothing {
    throw IllegalArgumentException("HTTP entity length exceeds limit of $limit bytes!")
}

/**
 * Returns null when the entity has no content stream. A declared length over the limit fails
 * before any read, while an unknown length passes and is caught by the read itself.
 */
fun HttpEntity.readBodyAsByteArray(maxSize: Int = Int.MAX_VALUE): ByteArray? {
    return content?.use { inStream ->
        if (contentLength > maxSize)
            throwTooBig(maxSize)

        // With maxSize 10, a 10-byte body reads 10 bytes and the one-byte probe finds nothing, so
        // it passes; an 11-byte body leaves a byte behind and throws.
        inStream.readNBytes(maxSize).also { result ->
            if (result.size == maxSize)
                if (inStream.readNBytes(1).isNotEmpty()) {
                    /* Any byte left after maxSize bytes means the body exceeds the limit */
                    throwTooBig(maxSize)
                }
        }
    }
}

fun HttpEntity.readBodyAsString(maxSize: Int = Int.MAX_VALUE): String? {
    return readBodyAsByteArray(maxSize)?.let { bytes ->
        val contentType = toContentType()
        // Charset order is the header's own charset, then the default registered for its mime
        // type, then ISO-8859-1.
        String(bytes, contentType?.charset ?: ContentType.getByMimeType(contentType?.mimeType)?.charset ?: StandardCharsets.ISO_8859_1)
    }
}

fun HttpEntity.readBodyAsHtml(baseUri: String, maxSize: Int = Int.MAX_VALUE): Document? {
    val ct = contentType.orEmpty()
    // A missing content type is accepted, and the prefix check ignores case.
    if (ct.isNotEmpty() && !ct.startsWith("text/html", true)) {
        throw IllegalArgumentException("Not a html page!")
    }
    return readBodyAsByteArray(maxSize)?.let { bytes ->
        Jsoup.parse(ByteArrayInputStream(bytes), toContentType()?.charset?.name(), baseUri)
    }
}

/**
 * An unparsable header yields null instead of failing, so callers fall back to defaults.
 */
fun HttpEntity.toContentType(): ContentType? =
    runCatching { ContentType.parse(contentType) }.getOrNull()

fun ClassicHttpResponse.readBodyAsString(maxSize: Int = Int.MAX_VALUE): String =
    entity.readBodyAsString(maxSize).orEmpty()

fun ClassicHttpResponse.readBodyAsHtml(baseUri: String, maxSize: Int = Int.MAX_VALUE): Document? =
    entity.readBodyAsHtml(baseUri, maxSize)

inline fun <reified T> ClassicHttpResponse.readBody(

    statusChecker: ClassicHttpResponse.() -> Boolean = ClassicHttpResponse::isOk
): T {
    // The body is read before the status check so that a rejected response's text goes into the
    // exception.
    val raw = readBodyAsString()

    if (!statusChecker()) {
        aiCodeSdkLogger.debug(raw)
        throw TellaVanClientResponseException(code, raw)
    }

    return ObjectMapperUtils.getInstance().readValue(raw, T::class.java)
}

inline fun <reified T> ClassicHttpResponse.readRawAndBody(
    statusChecker: ClassicHttpResponse.() -> Boolean = ClassicHttpResponse::isOk
): Pair<String, T> {
    val raw = readBodyAsString()

    if (!statusChecker()) {
        aiCodeSdkLogger.debug(raw)
        throw TellaVanClientResponseException(code, raw)
    }

    return raw to ObjectMapperUtils.getInstance().readValue(raw, T::class.java)
}
