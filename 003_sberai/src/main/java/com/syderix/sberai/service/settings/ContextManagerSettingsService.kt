/*
 * Keeps the context-manager settings as application-level persistent state. The platform calls
 * getState to save it and loadState or noStateLoaded when starting, while the accessors below read
 * and edit the directory list. The nested converter writes the whole settings object as one JSON
 * string instead of separate XML fields.
 */
package com.syderix.sberai.service.settings

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.Converter
import com.intellij.util.xmlb.annotations.OptionTag
import com.syderix.sberai.util.ObjectMapperUtils

@Service
@com.intellij.openapi.components.State(
    name = "com.syderix.sberai.service.settings",
    storages = [Storage("\$CACHE_FILE\$")],
)
/**
 * Состояние настроек контекст-менеджера.
 */
class ContextManagerSettingsService : PersistentStateComponent<ContextManagerSettingsService.State> {
    /**
     * loadState and noStateLoaded replace this whole object, so callers that keep an old settings
     * reference stop seeing saved changes.
     */
    private var state = State()

    /**
     * Сохраняемое состояние сервиса.
     */
    data class State(
        @OptionTag(converter = ContextManagerSettingsConverter::class)
        var settings: ContextManagerSettings = ContextManagerSettings()
    )

    /**
     * Returns the live object, not a copy, so the platform saves whatever edits were made to it.
     */
    override fun getState(): State {
        return state
    }

    override fun loadState(state: State) {
        this.state = state
    }

    /**
     * With no stored data, the state goes back to defaults: every flag false and an empty
     * directory list.
     */
    override fun noStateLoaded() {
        state = State()
    }

    companion object {
        const val MAX_COUNT_DIR = 10

        @JvmStatic
        fun getInstance(): ContextManagerSettingsService {
            return ApplicationManager.getApplication().getService(ContextManagerSettingsService::class.java)
        }
    }

    /**
     * The returned object is shared with the state, so changing its fields changes what gets
     * saved.
     */
    fun getSettings(): ContextManagerSettings {
        return state.settings
    }

    /**
     * Returns a copy, so later add or remove calls do not change a list already handed out.
     */
    fun getDirectories(): List<String> {
        return state.settings.directories.toList()
    }

    /**
     * Appends even duplicates, and does not compare the count with MAX_COUNT_DIR.
     */
    fun addDirectory(directory: String) {
        state.settings.directories.add(directory)
    }

    fun removeDirectory(directory: String) {
        state.settings.directories.remove(directory)
    }

    fun maxDirs(): Int {
        return MAX_COUNT_DIR
    }

    /**
     * Unknown JSON keys are skipped when read, and keys are snake case, for example use_gitignore.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    /**
     * Настройки.
     */
    data class ContextManagerSettings(
        var isAutoIndex: Boolean = false,
        var useGitignore: Boolean = false,
        var useCodebaseIndex: Boolean = false,
        var useOpenedTabContext: Boolean = false,
        var directories: MutableList<String> = mutableListOf()
    )

    class ContextManagerSettingsConverter : Converter<ContextManagerSettings>() {
        private val objectMapper: ObjectMapper = ObjectMapperUtils.getInstance()

        override fun toString(value: ContextManagerSettings): String {
            return objectMapper.writeValueAsString(value)
        }

        override fun fromString(value: String): ContextManagerSettings {
            return objectMapper.readValue(value, ContextManagerSettings::class.java)
        }
    }
}
