/*
 * Holds application-wide context-manager settings (four flags and a list of directory strings)
 * that the IDE persists through PersistentStateComponent. The platform replaces the whole state
 * via loadState, or resets it in noStateLoaded, and saves whatever getState returns. Every
 * accessor reads through the current state, so callers see the new values after a replacement.
 * addDirectory and removeDirectory change the stored list in place, and those changes are saved
 * along with the rest of the state.
 */
package com.syderix.sberai.service.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.annotations.Property
import com.intellij.util.xmlb.annotations.Tag
import com.intellij.util.xmlb.annotations.XCollection
import java.nio.file.Path

@Service
@com.intellij.openapi.components.State(name = "com.syderix.sberai.service.settings.v2", storages = [Storage("\$CACHE_FILE\$")])
class ContextManagerSettingsService : PersistentStateComponent<ContextManagerSettingsService.State> {
    /**
     * This is swapped as a whole rather than mutated, so no accessor should keep a reference to an
     * old instance.
     */
    private var state = State()
    val settings: ContextManagerSettings get() = state.settings

    override fun getState() = state
    override fun loadState(state: State) {
        this.state = state
    }

    override fun noStateLoaded() {
        this.state = State()
    }

    /**
     * toList returns a snapshot, so callers cannot change the stored list through it.
     */
    val directories: List<String> get() = state.settings.directories.toList()

    val indexRoots: List<Path>
        get() = state.settings.directories.map { Path.of(it).toAbsolutePath().normalize() }


    fun addDirectory(directory: String) {
        // Adds without checking for duplicates, so the same directory can appear twice.
        state.settings.directories += directory
    }

    fun removeDirectory(directory: String) {
        // Removes only the first matching entry.
        state.settings.directories -= directory
    }

    fun maxDirs(): Int = MAX_COUNT_DIR

    data class State(
        @Tag
        var settings: ContextManagerSettings = ContextManagerSettings()
    )

    data class ContextManagerSettings(
        var isAutoIndex: Boolean = false,
        var useGitignore: Boolean = false,
        var useCodebaseIndex: Boolean = false,
        var useOpenedTabContext: Boolean = false,
        @Property
        @XCollection
        val directories: MutableList<String> = mutableListOf(),
    )

    companion object {
        const val MAX_COUNT_DIR = 10

        @JvmStatic
        fun getInstance(): ContextManagerSettingsService =
            ApplicationManager.getApplication().getService(ContextManagerSettingsService::class.java)
    }
}
