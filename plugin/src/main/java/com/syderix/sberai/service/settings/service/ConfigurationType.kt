package com.syderix.sberai.service.settings.service

/**
 * Enum class representing different configuration types.
 *
 * @property id The identifier of the configuration type.
 */
enum class ConfigurationType(val id: String) {
    /**
     * Each id is the configuration identifier string; the enum name is not sent.
     */
    FEATURE("feature"),
    URLS("urls"),
    PROPERTIES("properties"),
    MODEL("chat-model"),
    EXPERIMENTS("experiment"),
    ;
}
