/*
 * Keeps this project's chat histories as JSON Lines files in the "chats" cache directory. save
 * hands a date-stamped copy of a chat to a debouncer keyed by chat ID, and the debouncer later
 * calls flushToDisk, which writes a header built from the chat followed by its messages.
 * getAllChats reads only each file's header to build history items. Deletion first drops the
 * chat's pending debouncer entry and then removes the file.
 */
package com.syderix.sberai.service.chat.storage

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.syderix.sberai.service.chat.infra.Chat
import com.syderix.sberai.util.CacheFileUtils
import com.syderix.sberai.util.FlushingDebouncer
import com.syderix.sberai.util.JsonLinesUtils
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.toolWindow.chat.ChatHistoryItem
import com.syderix.sberai.widget.toolWindow.chat.list.ChatListItemState
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import java.io.IOException
import java.nio.file.Path
import java.time.LocalDateTime
import java.util.UUID
import kotlin.io.path.deleteIfExists
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile

@Service(Service.Level.PROJECT)
@Deprecated("Migrating to agent chat in ask mode")
class ChatStorageService(private val project: Project) {
    /**
     * Holds pending chat snapshots keyed by chat ID with a 900 ms debounce, and calls flushToDisk
     * with each ID and its chat.
     */
    private val debouncer: FlushingDebouncer<UUID, Chat> = FlushingDebouncer(
        debounceMillis = 900,
        flushHandler = ::flushToDisk
    )

    /**
     * Returns information about all saved chats.
     */
    fun getAllChats(): List<ChatHistoryItem> = listAllChatFiles(::loadChatInfo)

    /**
     * Returns [ChatStorage] for the given ID, without checking if the chat exists.
     *
     * To create/update a chat, use [save].
     */
    fun getChat(id: UUID) = ChatStorage(project, id)
    /**
     * A null id gives null without touching storage; an IOException from touch is logged and also
     * gives null.
     */
    fun select(id: UUID?) = try {
        id?.let { getChat(it).also { chat -> chat.touch() } }
    } catch (e: IOException) {
        logger.warn("Unable to select $id", e)
        null
    }

    fun newChat() = getChat(UUID.randomUUID())

    fun delete(id: UUID) {
        val file = ChatStorage.toFile(project, id)
        // The pending entry is dropped before the file is deleted, and a failed delete is only
        // logged.
        debouncer.remove(id)
        try {
            file.deleteIfExists()
        } catch (e: IOException) {
            logger.warn("Unable to delete $file", e)
        }
    }

    fun deleteAll() {
        try {
            debouncer.clear()
            listAllChatFiles { it }.forEach(Path::deleteIfExists)
        } catch (e: IOException) {
            logger.warn("Unable to delete all chats!", e)
        }
    }

    /**
     * Schedules the [chat] to be written to disk, stamped with the current time.
     * Empty chats are not saved.
     */
    fun save(chat: Chat) {
        if (chat.isEmpty) {
            return
        }
        val time = LocalDateTime.now()
        // The queued copy carries the time of this call, not the time of the later disk write.
        debouncer[chat.id] = chat.copy(date = time)
    }

    /**
     * Only regular files with the jsonl extension are passed to mapper.
     */
    private fun <V : Any> listAllChatFiles(mapper: (Path) -> V?) = CacheFileUtils.listFiles(
        project = project,
        directoryName = "chats",
        predicate = { it.isRegularFile() && it.extension == "jsonl" },
        mapper = mapper
    )

    private fun loadChatInfo(file: Path): ChatHistoryItem? = try {
        // Only the header is read; a blank name falls back to the localized new-chat label, and
        // any exception is logged and turns into null.
        JsonLinesUtils.tryLoadJsonLines<ChatFileHeader, Any>(file, headerOnly = true)?.let { (header, _) ->
            ChatHistoryItem(
                id = header.id,
                name = header.name.takeIf(String::isNotBlank)
                    ?: TellaVanBundle.message("giga.code.chat.message.new.chat"),
                date = header.date,
                mode = ChatMode.ASK,
                state = header.toChatListItemState(),
                hasUnreadMessages = header.hasUnreadMessages
            )
        }
    } catch (e: Exception) {
        logger.warn("Unable to read chat: $file", e)
        null
    }

    /**
     * Any recorded error marks the item as ERROR; otherwise it is READY.
     */
    private fun ChatFileHeader.toChatListItemState() = when {
        error != null -> ChatListItemState.ERROR
        else -> ChatListItemState.READY
    }

    companion object {
        private val logger = Logger.getInstance(ChatStorageService::class.java)
    }



    private fun flushToDisk(
        id: UUID,
        chat: Chat
    ) {
        // The file path comes from the key, so the key must match the chat's own ID; a mismatch
        // throws IllegalStateException.
        if (id != chat.id)
            error("Chat ID mismatch: $id != ${chat.id}")
        val file = ChatStorage.toFile(project, id)
        val header = chat.toFileHeader()
        JsonLinesUtils.saveJsonLines(file, header, chat.messages)
    }
}
