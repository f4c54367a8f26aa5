package com.syderix.sberai.metrics.gitai

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.syderix.sberai.client.util.ObjectMapperUtils
import java.util.UUID

/**
 * Builds the `git-ai` hook payloads and the login-credentials JSON blob.
 */
object GitAiPayloads {

    // Tool name reported for tab completions.
    private const val TAB_TOOL = "tellavan_jb_tab"

    /**
     * Agent name sent in the ai_agent and shell-command payloads; tab-completion events use
     * TAB_TOOL instead.
     */
    private const val AGENT_NAME = "tellavan_jb_agent"
    private const val UNKNOWN_MODEL = "unknown"

    // The refresh token expires this many seconds before the given token expiry,
    // the access token this many seconds after the refresh token.
    private const val EXPIRY_SKEW_SECONDS = 60L
    private const val ACCESS_AHEAD_SECONDS = 300L

    // Constant non-empty placeholder sent as the refresh token.
    private const val UNUSED_REFRESH_TOKEN = "tellavan-jetbrains-plugin-unused"

    /**
     * Single shared mapper; every payload is built on it and serialised through asJson.
     */
    private val mapper: ObjectMapper = ObjectMapperUtils.getInstance()

    /**
     * A `before_edit` / `after_edit` pair for one tab-completion text change of [filePath].
     * Returns the `before_edit` json and the `after_edit` json.
     */
    fun aiTabPair(
        filePath: String,
        beforeContent: String,
        afterContent: String,
        model: String?
    ): Pair<String, String> {
        // One completion_id shared by the before_edit / after_edit pair.
        val completionId = UUID.randomUUID().toString()
        // A null model is sent as "unknown" in both events rather than omitted.
        val modelName = model ?: UNKNOWN_MODEL
        val before = mapper.createObjectNode().apply {
            put("hook_event_name", "before_edit")
            put("tool", TAB_TOOL)
            put("model", modelName)
            put("completion_id", completionId)
            putArray("will_edit_filepaths").add(filePath)
            // dirty_files maps the one path to its full text: the content before the change here,
            // after it in the after_edit event.
            putObject("dirty_files").put(filePath, beforeContent)
        }
        val after = mapper.createObjectNode().apply {
            put("hook_event_name", "after_edit")
            put("tool", TAB_TOOL)
            put("model", modelName)
            put("completion_id", completionId)
            putArray("edited_filepaths").add(filePath)
            putObject("dirty_files").put(filePath, afterContent)
        }
        return asJson(before) to asJson(after)
    }

    /**
     * A conversation-backed AI edit of [filePath], expressed as a human → ai_agent pair:
     * the human payload carries [initialContent], the ai_agent payload carries [finalContent].
     *
     * Returns: human json, ai_agent json.
     */
    fun agentEditPair(
        workingDir: String,
        filePath: String,
        initialContent: String,
        finalContent: String,
        model: String?,
        conversationId: String
    ): Pair<String, String> {
        // The human payload carries no model, agent or conversation fields; only the ai_agent side
        // is attributed.
        val human = mapper.createObjectNode().apply {
            put("type", "human")
            put("repo_working_dir", workingDir)
            putArray("will_edit_filepaths").add(filePath)
            putObject("dirty_files").put(filePath, initialContent)
        }
        val aiAgent = mapper.createObjectNode().apply {
            put("type", "ai_agent")
            put("repo_working_dir", workingDir)
            put("agent_name", AGENT_NAME)
            put("model", model ?: UNKNOWN_MODEL)
            put("conversation_id", conversationId)
            putArray("edited_filepaths").add(filePath)
            putObject("dirty_files").put(filePath, finalContent)
        }
        return asJson(human) to asJson(aiAgent)
    }

    /**
     * A `pre_shell_command` (when [pre] is true) or `post_shell_command` payload.
     */
    fun shellCommand(
        pre: Boolean,
        workingDir: String,
        command: String,
        model: String?,
        conversationId: String,
        toolUseId: String
    ): String =
        asJson(mapper.createObjectNode().apply {
            put("type", if (pre) "pre_shell_command" else "post_shell_command")
            put("repo_working_dir", workingDir)
            put("command", command)
            put("agent_name", AGENT_NAME)
            put("model", model ?: UNKNOWN_MODEL)
            put("conversation_id", conversationId)
            put("tool_use_id", toolUseId)
        })

    /**
     * The login-credentials JSON blob for [token].
     *
     * [tokenExpiresAt] is epoch seconds. The refresh token expires [EXPIRY_SKEW_SECONDS] before it,
     * and the access token [ACCESS_AHEAD_SECONDS] after the refresh token.
     */
    fun credentials(token: String, tokenExpiresAt: Long): String {
        // Example: tokenExpiresAt = 1000 gives refresh_token_expires_at = 940 and
        // access_token_expires_at = 940 + 300 = 1240, that is 240 seconds past tokenExpiresAt.
        val refreshExpiresAt = tokenExpiresAt - EXPIRY_SKEW_SECONDS
        return asJson(mapper.createObjectNode().apply {
            put("access_token", token)
            put("refresh_token", UNUSED_REFRESH_TOKEN)
            put("access_token_expires_at", refreshExpiresAt + ACCESS_AHEAD_SECONDS)
            put("refresh_token_expires_at", refreshExpiresAt)
        })
    }

    /**
     * Jackson's writeValueAsString throws JsonProcessingException if serialisation fails; nothing
     * here catches it.
     */
    private fun asJson(node: ObjectNode): String = mapper.writeValueAsString(node)
}
