/*
 * Keeps one chat in an AtomicReference that is loaded lazily through the loader, or starts as an
 * empty Chat, and passes it to the writer after each change that sticks. Each mutation except
 * touch goes through update, which applies a transform in a compare-and-set loop. A null or
 * identical result counts as no change and is not written. Both add and tryLoad trim older pairs
 * once their characters pass 512,000, and the newest pair is never dropped. The secondary
 * constructor loads from the chat's jsonl file and saves through ChatStorageService.
 */
package com.syderix.sberai.service.chat.storage

import com.fasterxml.jackson.annotation.JsonIgnore
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.syderix.sberai.client.chat.model.ChatPair
import com.syderix.sberai.client.chat.model.Reaction
import com.syderix.sberai.service.chat.infra.Chat
import com.syderix.sberai.service.chat.infra.toChatName
import com.syderix.sberai.util.CacheFileUtils
import com.syderix.sberai.util.JsonLinesUtils
import com.syderix.sberai.widget.toolWindow.chat.state.TokenUsage
import com.syderix.sberai.widget.toolWindow.chat.tabs.CurrentChat
import java.nio.file.Path
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Predicate

class ChatStorage(
    val project: Project,
    id: UUID,
    private val loader: (UUID) -> Chat?,
    private val writer: (Chat) -> Unit
) {
    /**
     * Being lazy, the loader runs on the first state access, not in the constructor; a missing or
     * unreadable file yields a fresh Chat with this id.
     */
    private val state: AtomicReference<Chat> by lazy {
        AtomicReference(loader(id) ?: Chat(id))
    }

    constructor(project: Project, id: UUID) : this(
        project,
        id,
        loader = { tryLoad(it, project) },
        writer = { project.service<ChatStorageService>().save(it) }
    )

    val chat: Chat get() = state.get()
    val id get() = state.get().id

    val messages get() = state.get().messages
    val size get() = state.get().messages.size

    val lastTokenUsage get() = state.get().lastTokenUsage

    /**
     * Returns false and skips the write when the usage equals the stored one.
     */
    fun updateTokenUsage(usage: TokenUsage?) =
        update { state ->
            if (state.lastTokenUsage == usage) null
            else state.copy(lastTokenUsage = usage)
        }

    /**
     * Bypasses update, so it always saves, even when only the date changed.
     */
    fun touch() {
        state.getAndUpdate {
            it.copy(date = LocalDateTime.now())
        }
        markModified()
    }

    fun getNameOrDefault() = state.get().getNameOrDefault()

    fun add(message: ChatPair) {
        update { state ->
            val isCurrent = (state.id == CurrentChat.get(project))
            val newMessages = state.messages + message
            // Example: four pairs of 200,000 chars each. Counting starts at index 2 (200,000),
            // then index 1 (400,000), then index 0 (600,000 > 512,000), so i is 0 and only pair 0
            // is dropped.
            val i = calculateTrimIndex(newMessages)
            val trimmedMessages = if (i >= 0) {
                newMessages.drop(i + 1)
            } else {
                newMessages
            }
            state.copy(
                messages = trimmedMessages,
                date = LocalDateTime.now(),
                hasUnreadMessages = !isCurrent
            )
        }
    }

    operator fun set(index: Int, element: ChatPair) {
        update { state ->
            val isCurrent = (state.id == CurrentChat.get(project))
            // Copies into an array so the old state's list is never mutated; an index outside the
            // list throws.
            val a = state.messages.toTypedArray()
            a[index] = element
            state.copy(
                messages = a.toList(),
                date = LocalDateTime.now(),
                hasUnreadMessages = !isCurrent
            )
        }
    }

    fun deleteMessage(pairId: UUID) {
        removeMessageIf { it.id == pairId }
    }

    /**
     * Cuts the chat back to before pairId and returns that pair's raw request text; an unknown id
     * returns null and writes nothing.
     */
    fun deleteMessagesFrom(pairId: UUID): String? {
        // Assigned inside the transform, which can rerun on a compare-and-set retry; the value
        // from the last run is returned.
        var data: String? = null
        update { state ->
            val idx = state.messages.indexOfFirst { it.id == pairId }
            if (idx >= 0) {
                data = state.messages[idx].request.rawContent
                state.copy(messages = state.messages.take(idx), date = LocalDateTime.now())
            } else {
                null
            }
        }
        return data
    }

    fun updateName(name: String) {
        update { state ->
            state.copy(name = name, date = LocalDateTime.now())
        }
    }

    /**
     * Sets a name only when none exists and toChatName can derive one from the messages.
     */
    fun ensureName() {
        update { state ->
            if (state.name == null) {
                val name = state.messages.toChatName()
                if (name != null) {
                    state.copy(
                        name = name,
                        date = LocalDateTime.now()
                    )
                } else {
                    null
                }
            } else {
                null
            }
        }
    }

    fun get(pairId: UUID): ChatPair? {
        val chat = chat

        return chat.messages.find { it.id == pairId }
    }

    @get:JsonIgnore
    val isEmpty: Boolean get() = state.get().isEmpty

    fun updateReaction(pairId: UUID, reaction: Reaction) {
        update { state ->
            val i = state.messages.indexOfFirst { it.id == pairId }
            // A pair with no response yet cannot hold a reaction, so the transform returns null
            // and nothing is saved.
            if (i != -1 && state.messages[i].response != null) {
                val map = state.messages.toTypedArray()
                val message = map[i]
                val response = message.response!!
                map[i] = message.copy(response = response.copy(reaction = reaction))

                state.copy(
                    messages = map.toList(),
                    date = LocalDateTime.now()
                )
            } else {
                null
            }
        }
    }

    private fun removeMessageIf(filter: Predicate<ChatPair>) =
        update { state ->
            val keep = filter.negate()
            val messages = state.messages.filter { keep.test(it) }
            // A smaller list means something matched; otherwise null avoids a needless write.
            if (messages.size < state.messages.size) {
                state.copy(messages = messages, date = LocalDateTime.now())
            } else {
                null
            }
        }

    /**
     * Returns true only when a new state was stored. The transform must have no side effects,
     * since it runs again whenever another thread swaps the state between get and compareAndSet.
     */
    private fun update(update: (Chat) -> Chat?): Boolean {
        var oldState: Chat
        do {
            oldState = state.get()
            val newState = update(oldState)

            // Returning the same instance is treated like null, as no change.
            if (oldState === newState || newState == null) {
                return false
            }
        } while (!state.compareAndSet(oldState, newState))

        markModified()
        return true
    }

    /**
     * Writes whatever state is current, which may already include a later update from another
     * thread.
     */
    private fun markModified() {
        val chat = state.get()
        writer(chat)
    }

    /**
     * Clears the flag without touching the date.
     */
    fun resetUnreadMessages() =
        update { state ->
            if (state.hasUnreadMessages)
                state.copy(hasUnreadMessages = false)
            else
                null
        }

    companion object {
        const val CHATS_DIR = "chats"
        const val EXTENSION = "jsonl"

        private val logger = logger<ChatStorage>()

        /**
         * Gives chats/<id>.jsonl, resolved through CacheFileUtils for this project.
         */
        fun toFile(project: Project, id: UUID): Path =
            CacheFileUtils.resolveFile(project, "$CHATS_DIR/${id}.${EXTENSION}")

        fun tryLoad(id: UUID, project: Project): Chat? = try {
            // The header supplies name, date, token usage and unread flag; the remaining lines are
            // pairs, trimmed by the same rule as add.
            JsonLinesUtils.tryLoadJsonLines<ChatFileHeader, ChatPair>(toFile(project, id))?.let {
                val trimIndex = calculateTrimIndex(it.second)
                val data = if (trimIndex >= 0) {
                    it.second.drop(trimIndex + 1)
                } else {
                    it.second
                }
                Chat(
                    id = id,
                    name = it.first.name,
                    messages = data,
                    date = it.first.date,
                    lastTokenUsage = it.first.lastTokenUsage,
                    hasUnreadMessages = it.first.hasUnreadMessages,
                )
            }
        } catch (e: Exception) {
            // Any read failure is logged and becomes null, so the storage starts empty rather than
            // failing.
            logger.warn("Unable to read chat: $id", e)
            null
        }

        // Sums message sizes backwards, starting before the last message, until the
        // total exceeds the limit; returns the index of the last message to drop, or -1.
        private fun calculateTrimIndex(messages: List<ChatPair>): Int {
            // The last pair is never counted; with fewer than two pairs the result is negative,
            // which callers treat as nothing to drop.
            var i = messages.size - 2
            var chars = 0

            while (i >= 0) {
                val message = messages[i]
                chars += message.totalChars()

                if (chars > 512_000) {
                    break
                }

                i--
            }
            return i
        }
    }
}
