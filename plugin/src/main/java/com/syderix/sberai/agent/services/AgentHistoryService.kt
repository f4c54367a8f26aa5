package com.syderix.sberai.agent.services

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectReader
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.AgentChatState
import com.syderix.sberai.util.CacheFileUtils
import com.syderix.sberai.util.FlushingDebouncer
import com.syderix.sberai.util.ObjectMapperUtils
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.deleteIfExists
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.streams.asSequence

/**
 * Saved agent chats of a project, one JSON file per chat in the project cache. All chats are read
 * once on first use and kept in memory; writes go to disk debounced.
 */
@Service(Service.Level.PROJECT)
class AgentHistoryService(private val project: Project) {
    private val chats: MutableMap<UUID, AgentChatState> by lazy { ConcurrentHashMap(loadAll()) }

    private val debouncer = FlushingDebouncer<UUID, AgentChatState>(900) { id, state ->
        Files.createDirectories(CacheFileUtils.resolveFile(project, DIR))
        CacheFileUtils.saveState(project, fileName(id), state)
    }

    /** The saved chats, most recently updated first. */
    val agentChats: List<AgentChatInfo>
        get() = chats.values.sortedByDescending { it.updatedAt }.map { it.toInfo() }

    fun loadState(id: UUID): AgentChatState? = chats[id]

    /** Empty chats are not saved. */
    fun saveState(state: AgentChatState) {
        if (state.isEmpty()) return
        chats[state.id] = state
        debouncer.set(state.id, state)
    }

    fun deleteAgentChat(id: UUID) {
        chats.remove(id)
        // A pending write is dropped first so it cannot bring the file back.
        debouncer.remove(id)
        runCatching { CacheFileUtils.resolveFile(project, fileName(id)).deleteIfExists() }
            .onFailure { logger.warn("Unable to delete agent chat $id", it) }
    }

    fun deleteAllAgentChats() = chats.keys.toList().forEach(::deleteAgentChat)

    private fun loadAll(): Map<UUID, AgentChatState> {
        val dir = CacheFileUtils.resolveFile(project, DIR)
        if (!Files.isDirectory(dir)) return emptyMap()
        val reader = ObjectMapperUtils.bigObjectMapper.readerFor(AgentChatState::class.java)
            .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        return Files.list(dir).use { files ->
            files.asSequence().filter { it.isRegularFile() && it.extension == "json" }
                .mapNotNull { file -> read(reader, file) }
                .associateBy { it.id }
        }
    }

    /** A chat that cannot be read is logged and skipped. */
    private fun read(reader: ObjectReader, file: Path): AgentChatState? = try {
        reader.readValue<AgentChatState>(file.toFile())
    } catch (e: Exception) {
        logger.warn("Unable to read agent chat: $file", e)
        null
    }

    private fun AgentChatState.toInfo() = AgentChatInfo(
        id = id,
        name = chatName,
        date = LocalDateTime.ofInstant(Instant.ofEpochMilli(updatedAt), ZoneId.systemDefault()),
        state = toChatListItemState(),
        hasUnreadMessages = hasUnreadMessages,
        askMode = askMode,
    )

    private fun fileName(id: UUID) = "$DIR/$id.json"

    companion object {
        private const val DIR = "agent-chats"
        private val logger = Logger.getInstance(AgentHistoryService::class.java)
    }
}
