/*
 * Describes the settings JSON payload as Jackson-bound data classes. Each class maps snake_case
 * JSON keys to camelCase properties and skips unknown keys. The top level nests plugin features,
 * service URLs and chat models.
 */
package com.syderix.sberai.service.settings.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * The constructor defaults give empty lists and a limit of 400 for both context sizes; plugins and
 * urls have no default.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
data class SettingsResponse(
    val plugins: Plugins,
    val urls: Urls,
    val chatModels: List<ChatModel> = emptyList(),
    val experiments: List<String> = emptyList(),
    val maxContextSize: Int = 400,
    val maxRightContextSize: Int = 400,
) {

    // region entities

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    data class Plugins(
        val jetbrains: Plugin = Plugin(),
    )

    /**
     * A missing features key yields an empty list.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    data class Plugin(
        val features: List<String> = listOf(),
    )

    /**
     * Snake case would turn accountSignIn into account_sign_in, so the two explicit names bind
     * account_signin and account_gitverse_signin instead; absent URLs default to empty strings.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    data class Urls(
        val accountAuth: String = "",
        @JsonProperty("account_signin")
        val accountSignIn: String = "",
        val accountUninstall: String = "",
        @JsonProperty("account_gitverse_signin")
        val accountGitverseSignIn: String = "",
        val auth: String = "",
        val chat: String = "",
        val chatCommands: String = "",
        val landing: String = "",
        val logger: String = "",
        val model: String = "",
        val testSuite: String = "",
        val updaterIdea: String = "",
        val updaterVersions: String = "",
        val vendor: String = "",
        val configUrl: String = "",
    )

    /**
     * A missing id or title defaults to an empty string.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    data class ChatModel(
        val id: String = "",
        val title: String = "",
    )

    // endregion entities
}
