/*
 * Lists the features whose availability comes from application settings. Each Type constant
 * carries the string name used for that feature, and Feature holds such a name as a plain string.
 */
package com.syderix.sberai.service.settings.model

import com.syderix.sberai.service.settings.AppSettingsService

data class Feature(
    val type: String,
) {
    enum class Type(val featureName: String) {
        CHAT("chat"),
        LOG_CODE("log_code"),
        TEST_GENERATION("test_generation"),
        EXP_LANGUAGES("exp_languages"),
        COMPLETION_CACHING("completion_caching"),
        INLINE_OVER_LOOKUP("inline_over_lookup"),
        SEMANTIC_SEARCH("semantic_search"),
        LOOKUP("lookup"),
        CLOUD("cloud"),
        VULNERABILITY_DETECTION("vulnerability_detection"),
        CODE_REVIEW("code_review"),
        ACCOUNT("account"),
        EXTENDED_CONTEXT("extended_context"),
        BETTER_SINGLE_LINE("better_single_line"),
        GITVERSE("gitverse"),
        FEEDBACK("feedback"),
        CHAT_BETA("chat_beta"),
        INLINE_CHAT("inline_chat"),
        CHAT_COMMANDS("chat_commands"),
        CONTEXT_MANAGER("context_manager"),
        COMPLETION_RAG_BM5("completion_rag_bm25"),
        ON_PREM("on_prem"),
        CHAT_DUMP("chat_dump"),
        CHAT_FILES("chat_files"),
        DIFF("diff"),
        CHAT_SAVE_TO_FILE("chat_save_to_file"),
        CHAT_FILES_ATTACH("chat_files_attach");

        /**
         * Asks the settings service singleton on every call, so the answer follows the current
         * settings rather than a value fixed when the enum is loaded.
         */
        fun isEnabled(): Boolean = AppSettingsService.getInstance().isFeatureEnabled(this)
    }
}
