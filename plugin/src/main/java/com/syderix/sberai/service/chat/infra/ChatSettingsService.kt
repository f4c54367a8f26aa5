/*
 * Stores chat preferences as an IntelliJ persistent component and works out which chat or agent
 * model to use. The platform calls loadState, or noStateLoaded when nothing is saved, and reads
 * getState when persisting. All reads and writes go through one State holder. The model getters
 * read the model lists from AppSettingsService on every call, so they follow the current
 * configuration. getSelectedAgentModel builds on getAgentModel to turn the chosen id into a model
 * object.
 */
package com.syderix.sberai.service.chat.infra

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.annotations.Tag
import com.syderix.sberai.client.config.model.Configuration
import com.syderix.sberai.client.config.model.hasValidUrl
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.widget.TellaVanStyle

private const val DEFAULT_MODEL_ID = "CodeChat"

@Service
@State(name = "com.syderix.sberai.service.chat.infra.settings", storages = [Storage("\$CACHE_FILE\$")])
class ChatSettingsService : PersistentStateComponent<ChatSettingsService.State> {
    /**
     * Volatile covers only the swap of the State reference in loadState or noStateLoaded; writes
     * to fields inside ChatSettings are plain assignments.
     */
    @Volatile
    private var state = State()

    data class State(@Tag var settings: ChatSettings = ChatSettings())

    /**
     * Re-read from state on each access, so a ChatSettings reference held across a loadState keeps
     * pointing at the replaced object.
     */
    val settings get() = state.settings

    override fun getState() = state
    override fun loadState(state: State) {
        this.state = state
    }

    override fun noStateLoaded() {
        state = State()
    }

    @Deprecated("Use getAgentModel; it's used for ASK mode also")
    fun getChatModel(): String {
        val model = settings.chatModelId ?: ""
        val service = ApplicationManager.getApplication().service<AppSettingsService>()
        val models = service.chatModelSettings.map { it.id }
        // Example: stored "X" and models ["A","B"] stores "A" but still returns "X" for this call.
        // With a null id and no models, "CodeChat" is returned.
        if (model !in models && models.isNotEmpty()) {
            settings.chatModelId = models[0]
        }
        return model.ifEmpty { DEFAULT_MODEL_ID }
    }

    fun setChatModel(modelId: String?) {
        settings.chatModelId = modelId
    }

    // Keeps the stored model if still usable, otherwise falls back to a TellaVan model,
    // then to any model with a valid URL, then to AUTO or the default model.
    fun getAgentModel(): String {
        val service = ApplicationManager.getApplication().service<AppSettingsService>()
        val models = service.configuration.agent.models
        val storedId = settings.agentModelId
        if (storedId != null) {
            val persisted = models.find { it.id == storedId }
            // A stored id counts only if it is still listed and is either AUTO or has a valid URL.
            if (persisted != null && (persisted.id == "AUTO" || persisted.hasValidUrl)) {
                return storedId
            }
        }
        // The first TELLAVAN-owned model wins even if its URL is not valid.
        val tellaVan = models.find { it.owner == Configuration.ModelOwner.TELLAVAN }
        if (tellaVan != null) {
            return tellaVan.id
        }
        val firstWithUrl = models.find { it.hasValidUrl }
        if (firstWithUrl != null) {
            return firstWithUrl.id
        }
        // None of these fallback ids is written back to settings.agentModelId, so the choice is
        // made again on every call.
        return if (Feature.AGENT_AUTO_MODEL.isEnabled())
            "AUTO"
        else
            DEFAULT_MODEL_ID
    }

    fun setAgentModel(modelId: String?) {
        settings.agentModelId = modelId
    }

    /**
     * Returns null when the resolved id is a fallback that is absent from the list, for example
     * "AUTO" or "CodeChat" with no models.
     */
    fun getSelectedAgentModel(): Configuration.Model? {
        val modelId = getAgentModel()
        val service = ApplicationManager.getApplication().service<AppSettingsService>()
        val models = service.configuration.agent.models
        return models.find { it.id == modelId }
    }

    @Suppress("PropertyName")
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    data class ChatSettings(
        var useAllowImprovements: Boolean = false,
        var useTime12h: Boolean = false,
        var fontSize: Int = TellaVanStyle.fonts.label.size,
        var chatModelId: String? = null,
        var agentModelId: String? = null,
        var showCheckpointRevertDialog: Boolean = true,
        var checkpointRevertFiles: Boolean = true,
        var confirmCheckpointDiscard: Boolean = true,
    )

}

/**
 * An empty name falls back to the id, for example name "" and id "m1" give "m1".
 */
val Configuration.Model.displayName get() = name.ifEmpty { null } ?: id
