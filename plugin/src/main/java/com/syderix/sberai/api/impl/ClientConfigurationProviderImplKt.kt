/*
 * Resolves the embeddings endpoint and model, taking registry overrides first and falling back to
 * the app URLs and settings. A registry read that throws counts as unset.
 */
package com.syderix.sberai.api.impl

import com.intellij.openapi.util.registry.Registry
import com.intellij.util.text.nullize
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppUrls

internal fun getEmbeddingsUrl(): String {
    val registryValue = kotlin.runCatching {
        Registry.stringValue("tellavan.embeddings.url")
    }.getOrNull()
    // Blank registry values are treated as null, so the default URL is used.
    return registryValue.nullize(true) ?: AppUrls.urls.embeddings
}

/** Registry value "none" disables the embeddings model; a blank value falls back to the settings. */
internal fun getEmbeddingsModel(): String? {
    val model = kotlin.runCatching {
        Registry.stringValue("tellavan.embeddings.model")
    }.getOrNull().nullize(true)

    return if (model == null) {
        AppSettingsService.getInstance().configuration.embeddings.model
    } else {
        // For example, "none" returns null, while "bge" returns "bge".
        if (model == "none") null else model
    }
}
