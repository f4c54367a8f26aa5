/*
 * Defines the feature flags as an enum, each with a string key, and answers whether a flag is on
 * by asking the application settings service on every call. Nothing is cached here, so each check
 * reflects the settings at that moment. The top-level helpers combine flags: file attachment and
 * codebase chat each also need CHAT_FILES to be on.
 */
package com.syderix.sberai.service.settings.model

import com.syderix.sberai.service.settings.AppSettingsService

/**
 * featureName is the key handed to settings and does not always match the lowercase enum name;
 * TELEMETRY_CONTEXT_EVENTS uses "telemetry_context".
 */
enum class Feature(val featureName: String) {
    AGENT("agent"),
    LOG_CODE("log_code"),
    TEST_GENERATION("test_generation"),
    COMPLETION_CACHING("completion_caching"),
    CLOUD("cloud"),
    ACCOUNT("account"),
    EXTENDED_CONTEXT("extended_context"),
    GITVERSE("gitverse"),
    FEEDBACK("feedback"),
    INLINE_CHAT("inline_chat"),
    CONTEXT_MANAGER("context_manager"),
    SEMANTIC_SEARCH("semantic_search"),
    COMPLETION_RAG_BM25("completion_rag_bm25"),
    ON_PREM("on_prem"),
    CHAT_DUMP("chat_dump"),
    CHAT_FILES("chat_files"),
    CHAT_CODEBASE("chat_codebase"),
    DIFF("diff"),
    CHAT_SAVE_TO_FILE("chat_save_to_file"),
    CHAT_FILES_ATTACH("chat_files_attach"),
    CHAT_TOKEN_USAGE("chat_token_usage"),
    TELEMETRY("telemetry"),
    TELEMETRY_CONTEXT_EVENTS("telemetry_context"),
    WEB_FETCH("web_fetch"),
    FIRST_MESSAGE_SUMMARY("first_message_summary"),
    MCP("mcp"),
    SBERTRACK_MCP("sbertrack_mcp"),
    COMPLETION_PSI_RAG("completion_psi_rag"),
    AI_FACTORY("ai_factory"),
    SKILLS("skills"),
    SECURE_CODING_SKILL("secure_coding_skill"),
    COMMIT_AI_CONTRIBUTION("commit_ai_contribution"),
    GIT_AI("git_ai"),
    CONTEXT_COMPACTION("context_compaction"),
    PARALLEL_TOOL_CALLS("parallel_tool_calls"),
    AGENT_AUTO_MODEL("agent_auto_model"),
    DISABLE_SHOW_ALL_TODO_LIST("disable_show_all_todo_list"),
    CHAT("chat"),
    CHAT_BETA("chat_beta"),
    CHAT_COMMANDS("chat_commands"),
    CODE_REVIEW("code_review"),
    EXP_LANGUAGES("exp_languages"),
    INLINE_OVER_LOOKUP("inline_over_lookup"),
    LOOKUP("lookup"),
    VULNERABILITY_DETECTION("vulnerability_detection"),
    BETTER_SINGLE_LINE("better_single_line"),
    // Tier
    FREE_TIER("free_tier");

    /**
     * Looks up the AppSettingsService instance on each call rather than holding it, so the answer
     * follows later settings changes.
     */
    fun isEnabled(): Boolean = AppSettingsService.getInstance().isFeatureEnabled(this)

    /** Property form of [isEnabled]; callers use both. */
    @get:JvmName("enabled")
    val isEnabled: Boolean get() = isEnabled()
}

fun isChatFilesEnabled(): Boolean {
    return Feature.CHAT_FILES.isEnabled()
}

fun isChatFilesAttachEnabled(): Boolean {
    // The && short-circuits, so CHAT_FILES_ATTACH is not looked up when CHAT_FILES is off;
    // CHAT_FILES off with attach on gives false.
    return isChatFilesEnabled() && Feature.CHAT_FILES_ATTACH.isEnabled()
}

fun isChatCodebaseEnabled(): Boolean {
    // Same gating as attachment: CHAT_CODEBASE on its own is not enough without CHAT_FILES.
    return isChatFilesEnabled() && Feature.CHAT_CODEBASE.isEnabled()
}

fun isContextCompactionEnabled(): Boolean {
    return Feature.CONTEXT_COMPACTION.isEnabled()
}

fun isDisableShowAllTodoListEnabled(): Boolean {
    return Feature.DISABLE_SHOW_ALL_TODO_LIST.isEnabled()
}
