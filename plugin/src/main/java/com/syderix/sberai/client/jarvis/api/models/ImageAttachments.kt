/*
 * Jackson-mapped limits on image attachments: three required size bounds, plus an optional
 * per-request image count and an optional list of accepted formats, both null when absent.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class ImageAttachments (
        @get:JsonProperty(value = "max_image_size_bytes")
        val maxImageSizeBytes: Int,

@get:JsonProperty(value = "max_image_width_px")
        val maxImageWidthPx: Int,

@get:JsonProperty(value = "max_image_height_px")
        val maxImageHeightPx: Int,

@get:JsonProperty(value = "max_images_per_request")
        val maxImagesPerRequest: Int? = null,

@get:JsonProperty(value = "supported_formats")
        val supportedFormats: List<ImageAttachments.SupportedFormats>? = null
) {
    /**
     * Values: image/png,image/jpeg,image/jpg,image/gif,image/webp,image/bmp
     */
    enum class SupportedFormats(val value: String) {
    @JsonProperty(value = "image/png") IMAGE_SLASH_PNG("image/png"),@JsonProperty(value = "image/jpeg") IMAGE_SLASH_JPEG("image/jpeg"),@JsonProperty(value = "image/jpg") IMAGE_SLASH_JPG("image/jpg"),@JsonProperty(value = "image/gif") IMAGE_SLASH_GIF("image/gif"),@JsonProperty(value = "image/webp") IMAGE_SLASH_WEBP("image/webp"),@JsonProperty(value = "image/bmp") IMAGE_SLASH_BMP("image/bmp");
    }
}
