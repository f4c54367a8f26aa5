package com.syderix.sberai.widget.toolWindow.chat.util

import com.intellij.openapi.components.service
import com.syderix.sberai.client.config.model.Configuration
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile

/**
 * Image attachments in chat: which context entries are images and whether the chosen model reads them.
 */
object ChatImages {
    /** True for file-backed context whose extension is a supported image type. */
    fun isImageContext(file: ContextFile): Boolean =
        file is ContextFile.WithVirtualFile && file.file.extension?.lowercase() in SupportedExtensions.IMAGES

    /** True when the selected agent model declares the image modality. */
    fun imagesSupported(): Boolean =
        service<ChatSettingsService>().getSelectedAgentModel()?.capabilities?.modalities
            ?.contains(Configuration.ModelCapabilities.Modalities.IMAGE) == true
}
