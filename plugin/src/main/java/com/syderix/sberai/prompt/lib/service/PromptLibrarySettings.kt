/*
 * Stores the prompt library as an XML element in TellaVanPromptLibrary.xml. In memory, groups are
 * keyed by UUID. getState converts them to the string-keyed State through
 * PromptLibraryUtils.toStoredMap and serializes it, and loadState does the reverse. After a load,
 * or when nothing was stored, both maps are normalized so that they hold exactly the persisted
 * known groups and every built-in prompt, with defaults filled in.
 */
package com.syderix.sberai.prompt.lib.service

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.XmlSerializer
import com.intellij.util.xmlb.annotations.XMap
import com.syderix.sberai.prompt.lib.BuiltInPrompt
import com.syderix.sberai.prompt.lib.BuiltInPromptState
import com.syderix.sberai.prompt.lib.KnownPromptGroups
import com.syderix.sberai.prompt.lib.StoredPromptGroup
import com.syderix.sberai.prompt.lib.utils.PromptLibraryUtils
import org.jdom.Element
import java.util.UUID

@Service
@com.intellij.openapi.components.State(
    name = "com.syderix.sberai.prompt.lib.ui.PromptLibrarySettings",
    storages = [Storage("TellaVanPromptLibrary.xml")]
)
class PromptLibrarySettings : PersistentStateComponent<Element> {
    data class State(
        @XMap val groups: MutableMap<String, StoredPromptGroup> = mutableMapOf(),
        @XMap val builtInPrompts: MutableMap<String, BuiltInPromptState> = mutableMapOf()
    )

    val groups = mutableMapOf<UUID, StoredPromptGroup>()
    val builtInPrompts = mutableMapOf<String, BuiltInPromptState>()

    override fun getState(): Element {
        val state = State()

        state.groups.putAll(PromptLibraryUtils.toStoredMap(groups))
        state.builtInPrompts.putAll(builtInPrompts)

        return XmlSerializer.serialize(state)
    }

    override fun loadState(state: Element) {
        val settings = XmlSerializer.deserialize(state, State::class.java)

        // Clearing first keeps entries from an earlier state out of the reloaded maps.
        groups.clear()
        groups += PromptLibraryUtils.toMap(settings.groups)

        builtInPrompts.clear()
        builtInPrompts += settings.builtInPrompts

        ensureOnlyKnownGroups()
        ensureKnownBuiltInPrompts()
    }

    override fun noStateLoaded() {
        ensureOnlyKnownGroups()
        ensureKnownBuiltInPrompts()
    }

    /**
     * Rebuilds groups from the KnownPromptGroups entries marked persisted. A stored group for such
     * a uid is kept, a missing one becomes an empty StoredPromptGroup, and every other uid is
     * dropped.
     */
    private fun ensureOnlyKnownGroups() {
        val knownGroups = KnownPromptGroups.entries.filter { it.persisted }.associate { group ->
            group.uid to (groups[group.uid] ?: StoredPromptGroup())
        }

        groups.clear()
        groups += knownGroups
    }

    /**
     * Every BuiltInPrompt gets an entry, either its saved state or defaultState(). Saved ids that
     * match no current entry are removed.
     */
    private fun ensureKnownBuiltInPrompts() {
        val knownBuiltInPrompts = BuiltInPrompt.entries.associate { prompt ->
            prompt.id to (builtInPrompts[prompt.id] ?: prompt.defaultState())
        }

        builtInPrompts.clear()
        builtInPrompts += knownBuiltInPrompts
    }
}
