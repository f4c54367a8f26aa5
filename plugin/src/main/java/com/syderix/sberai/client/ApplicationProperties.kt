package com.syderix.sberai.client

/** The host IDE: product name, version and kind. */
data class ApplicationProperties(
    val productName: String,
    val productVersion: String?,
    val productType: AppType
) {
    enum class AppType { GIGA_IDE, IJ }
}
