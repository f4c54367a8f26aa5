/*
 * Restores chat history from an older persisted state and exposes only chats that have messages.
 * The platform passes the stored State to loadState, or calls noStateLoaded when nothing is
 * stored. Empty chats are dropped at load and filtered again on every read of chats, since the
 * State list stays mutable. Chats are persisted through ChatCacheStateConverter and the selected
 * id through UUIDConverter.
 */
package com.syderix.sberai.service.chat.infra

import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.Converter
import com.intellij.util.xmlb.annotations.OptionTag
import com.syderix.sberai.util.ObjectMapperUtils
import java.util.UUID

@State(
    name = "com.syderix.sberai.service.chat.infra",
    storages = [Storage("\$CACHE_FILE\$")]
)
@Service
class LegacyAppChatHistory : PersistentStateComponent<LegacyAppChatHistory.State> {

    /**
     * Reading getState or chats before loadState or noStateLoaded throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var state: State

    override fun getState(): State {
        return state
    }

    // Drops chats without messages when restoring the persisted state
    override fun loadState(state: State) {
        // copy keeps selected unchanged and replaces only the chat list.
        this.state = state.copy(
            chats = state.chats.filter { it.messages.isNotEmpty() }.toMutableList()
        )
    }

    override fun noStateLoaded() {
        state = State()
    }

    val chats: List<Chat>
        get() = state.chats.filter { it.messages.isNotEmpty() }

    data class State(
        @OptionTag(converter = UUIDConverter::class)
        var selected: UUID? = null,
        @OptionTag(converter = ChatCacheStateConverter::class)
        val chats: MutableList<Chat> = ArrayList()
    )

    // Stores the chats as a JSON array of per-chat JSON strings
    class ChatCacheStateConverter : Converter<MutableList<Chat>>() {
        /**
         * Each chat is serialized on its own, then the list of strings is written as a JSON array.
         * The stored value is therefore a JSON array of escaped JSON strings.
         */
        override fun toString(value: MutableList<Chat>): String {
            val stringMap = value.map { ObjectMapperUtils.bigObjectMapper.writeValueAsString(it) }
            return ObjectMapperUtils.bigObjectMapper.writeValueAsString(stringMap)
        }

        /**
         * Reverses toString by reading a JSON array of strings, then parsing each string as a
         * Chat. One malformed entry makes the whole read throw.
         */
        override fun fromString(value: String): MutableList<Chat> {
            val stringList =
                ObjectMapperUtils.bigObjectMapper.readValue<List<String>>(value, object : TypeReference<List<String>>() {
                })
            return stringList
                .map { ObjectMapperUtils.bigObjectMapper.readValue<Chat>(it, Chat::class.java) }
                .toMutableList()
        }
    }

}
