/*
 * Package-level helpers: a lazily read client version, and the API key decoder that turns a base64
 * string into ApiKeyData by parsing its UTF-8 text as JSON.
 */
@file:JvmName("ApiKeyBasedConfigurationProviderKt")

package com.syderix.sberai.client.impl

import com.syderix.sberai.client.util.ObjectMapperUtils
import java.security.InvalidKeyException
import java.util.Base64
import kotlin.text.Charsets

internal val clientVersion by lazy {
    // Falls back to 0.0.1 when the package carries no implementation version in its manifest.
    ClientConfigurationProvider::class.java.getPackage().implementationVersion ?: "0.0.1"
}

internal fun String.validate(): ApiKeyData {
    if (isEmpty()) {
        throw InvalidKeyException("API key can not be empty.")
    }
    return try {
        val decodedData = Base64.getDecoder().decode(this)
        return ObjectMapperUtils.getInstance()
            .readValue(String(decodedData, charset = Charsets.UTF_8), ApiKeyData::class.java)
    } catch (ex: Exception) {
        // Base64 and JSON failures are wrapped here; the empty-key check sits outside the try, so
        // it keeps its InvalidKeyException.
        throw RuntimeException("API key check failed", ex)
    }
}
