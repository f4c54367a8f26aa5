/*
 * Checks an image in a fixed order: attachment count, byte size, a header read for format, then
 * pixel dimensions. The first failed check returns its Rejection, and null means the image may be
 * attached. Limits come from the app settings, or the default ImageAttachments if reading them
 * throws.
 */
package com.syderix.sberai.widget.toolWindow.chat.util

import com.intellij.openapi.vfs.VirtualFile
import com.syderix.sberai.client.config.model.Configuration
import com.syderix.sberai.service.settings.AppSettingsService

/**
 * Checks an image against the agent's image limits (config `agent.image_attachments`) before it
 * is attached: count per request, file size, format and dimensions.
 */
object ImageAttachmentValidator {

    sealed interface Rejection {
        data class TooMany(val max: Int) : Rejection
        data class TooLarge(val sizeBytes: Long, val maxBytes: Long) : Rejection
        data object UnreadableImage : Rejection
        data class UnsupportedFormat(val mimeType: String) : Rejection
        data class TooBig(val width: Int, val height: Int, val maxWidth: Int, val maxHeight: Int) : Rejection
    }

    /** Null when [file] may join the [attachedImageCount] images already attached. */
    fun validate(file: VirtualFile, attachedImageCount: Int): Rejection? {
        val limits = runCatching { AppSettingsService.getInstance().configuration.agent.imageAttachments }
            .getOrDefault(Configuration.ImageAttachments())
        // With a limit of 4 and 4 images already attached, the count is full and the file is
        // refused.
        if (attachedImageCount >= limits.maxImagesPerRequest) return Rejection.TooMany(limits.maxImagesPerRequest)
        if (file.length > limits.maxImageSizeBytes) return Rejection.TooLarge(file.length, limits.maxImageSizeBytes)
        // The stream is opened only after the cheaper checks pass; a thrown error or a null header
        // both count as unreadable.
        val info = runCatching { file.getInputStream().use(ImageHeaders::read) }.getOrNull() ?: return Rejection.UnreadableImage
        if (!ImageHeaders.isSupported(info.mimeType, limits.supportedFormats)) return Rejection.UnsupportedFormat(info.mimeType)
        // Each side is checked on its own, so 5000x100 fails against a 4096 px width limit.
        if (info.width > limits.maxImageWidthPx || info.height > limits.maxImageHeightPx) {
            return Rejection.TooBig(info.width, info.height, limits.maxImageWidthPx, limits.maxImageHeightPx)
        }
        return null
    }
}
