/*
 * Holds the chat settings as the persisted state of a platform service. The platform passes the
 * stored State to loadState, or calls noStateLoaded when nothing is stored, and reads getState
 * when saving. Callers read settings and chatModel from whichever State is current. ChatSettings
 * is mutable, so edits made through settings are saved with the state without any setter.
 */
package com.syderix.sberai.service.chat.infra

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.annotations.Tag
import com.intellij.util.xmlb.annotations.XMap
import com.jetbrains.rd.util.concurrentMapOf

@Service
@State(
    name = "com.syderix.sberai.service.chat.infra.settings",
    storages = [Storage("\$CACHE_FILE\$")]
)
class ChatSettingsService : PersistentStateComponent<ChatSettingsService.State> {
    /**
     * Volatile so that a State swapped in by loadState or noStateLoaded is seen by threads that
     * read settings afterwards.
     */
    @Volatile
    private var state: State = State()

    /**
     * Returns the live object inside the current State, so edits reach what getState saves. A
     * later loadState replaces it, so callers should not keep a reference.
     */
    val settings: ChatSettings
        get() = state.settings

    override fun getState(): State {
        return state
    }

    override fun loadState(state: State) {
        this.state = state
    }

    override fun noStateLoaded() {
        // Falls back to all defaults, e.g. fontSize 15 and chatModelId null, so chatModel gives
        // "CodeChat".
        state = State()
    }

    // Falls back to the default chat model when none is configured
    val chatModel: String
        get() = settings.chatModelId ?: "CodeChat"

    data class State(
        @Tag var settings: ChatSettings = ChatSettings()
    )

    /**
     * JSON uses snake_case names, e.g. fontSize is read and written as font_size, and unknown keys
     * are skipped when reading.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    data class ChatSettings(
        var useAllowImprovements: Boolean = false,
        var useTime12h: Boolean = false,
        var fontSize: Int = 15,
        var chatModelId: String? = null,
        @XMap
        val commandLanguages: MutableMap<String, String> = concurrentMapOf(),
        var commandParamsEnabled: Boolean = false,
    )
}
