/*
 * Saves a project's list of chats and the id of the selected chat through the IDE's persistent
 * state mechanism, in the cache file. The IDE calls either loadState or noStateLoaded before state
 * is read, so the lateinit field is set by the time getState or chats runs. On load, chats without
 * messages are dropped. ChatCacheStateConverter stores each chat as its own JSON string and then
 * writes those strings as one JSON array.
 */
package com.syderix.sberai.service.chat.infra

import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.Converter
import com.intellij.util.xmlb.annotations.OptionTag
import com.syderix.sberai.service.chat.model.ChatMessage
import com.syderix.sberai.util.ObjectMapperUtils
import java.util.UUID

@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(name = "com.syderix.sberai.service.chat.history", storages = [Storage("\$CACHE_FILE\$")])
class LegacyProjectChatHistory : PersistentStateComponent<LegacyProjectChatHistory.State> {
    private lateinit var state: State

    override fun getState() = state

    override fun loadState(state: State) {
        // copy keeps selected as loaded and replaces chats with a new mutable list that holds only
        // chats that have messages.
        this.state = state.copy(chats = state.chats.filter(::isNotEmpty).toMutableList())
    }

    override fun noStateLoaded() {
        state = State()
    }

    /**
     * The filter runs on each read and returns a fresh list, so chats that had no messages when
     * added after load are hidden too.
     */
    val chats: List<Chat>
        get() = state.chats.filter { it.messages.isNotEmpty() }

    // A chat is kept only if the user has sent at least one message in it
    private fun isNotEmpty(chat: Chat) = chat.messages.isNotEmpty()

    data class State(
        @OptionTag(converter = UUIDConverter::class)
        var selected: UUID? = null,
        @OptionTag(converter = ChatCacheStateConverter::class)
        val chats: MutableList<Chat> = mutableListOf(),
    )

    class ChatCacheStateConverter : Converter<List<Chat>>() {
        override fun toString(value: List<Chat>): String {
            // Two chats become a JSON array of two strings, each holding one chat's escaped JSON
            // object.
            val stringMap = value.map { ObjectMapperUtils.bigObjectMapper.writeValueAsString(it) }
            return ObjectMapperUtils.bigObjectMapper.writeValueAsString(stringMap)
        }

        override fun fromString(value: String): List<Chat> {
            // Reverses toString: first the outer array of strings, then each string as a Chat.
            return ObjectMapperUtils.bigObjectMapper.readValue(value, object : TypeReference<List<String>>() {})
                .map { ObjectMapperUtils.bigObjectMapper.readValue(it, Chat::class.java) }
                .toMutableList()
        }
    }
}
