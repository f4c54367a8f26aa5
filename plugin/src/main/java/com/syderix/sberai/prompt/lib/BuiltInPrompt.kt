/*
 * Lists the prompts that ship with the plugin and resolves their text. Bundled Markdown is read
 * from the classpath for each language, falling back to English. The result is cached per id and
 * language in one map shared by all entries. A stored BuiltInPromptState can override the text and
 * menu flags, and toStoredPrompt merges that state with the defaults into a StoredPrompt.
 */
package com.syderix.sberai.prompt.lib

import com.intellij.openapi.components.service
import com.syderix.sberai.prompt.lib.service.PromptLibrarySettings
import com.syderix.sberai.widget.TellaVanBundle
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

enum class BuiltInPrompt(
    val id: String,
    val nameKey: String,
    val showInMenuByDefault: Boolean = true
) {
    DOC("doc", "giga.code.prompt.library.builtin.doc.name"),
    EXPLAIN("explain", "giga.code.prompt.library.builtin.explain.name"),
    EXPLAIN_STEPBYSTEP(
        "explain_stepbystep",
        "giga.code.prompt.library.builtin.explain.stepbystep.name",
    ),
    TEST("test", "giga.code.prompt.library.builtin.test.name"),
    REVIEW("review", "giga.code.prompt.library.builtin.review.name"),
    IMPROVE("improve", "giga.code.prompt.library.builtin.improve.name"),
    COMMIT_MESSAGE(
        "commit_message",
        "giga.code.prompt.library.builtin.commit.message.name",
        showInMenuByDefault = false,
    );

    val promptName: String
        get() = TellaVanBundle.message(nameKey)

    val text: String
        get() = text(Locale.getDefault().language)

    /**
     * The result is cached even when both lookups fail, so a missing resource is not searched for
     * again. For example, "ru-RU" becomes "ru", which for DOC reads prompts/builtin/doc_ru.md.
     */
    fun text(naturalLanguage: String?): String {
        val language = normalizeLanguage(naturalLanguage)
        return texts.computeIfAbsent(id to language) {
            loadText(language) ?: loadText(DEFAULT_LANGUAGE).orEmpty()
        }
    }

    fun defaultState(): BuiltInPromptState {
        return BuiltInPromptState(showInMenu = showInMenuByDefault)
    }

    fun effectiveText(state: BuiltInPromptState?): String {
        // A null or blank override falls back to the bundled text in the default locale's
        // language.
        return state?.text?.takeIf { it.isNotBlank() } ?: text
    }

    fun effectiveText(): String {
        val settings = service<PromptLibrarySettings>()
        return effectiveText(settings.builtInPrompts[id])
    }

    /**
     * The flags come from the default state when no state is given. The text lookup receives the
     * original, possibly null, state.
     */
    fun toStoredPrompt(state: BuiltInPromptState? = null): StoredPrompt {
        val effectiveState = state ?: defaultState()
        return StoredPrompt(
            name = promptName,
            text = effectiveText(state),
            waitForInput = effectiveState.waitForInput,
            showInMenu = effectiveState.showInMenu,
        )
    }

    private fun loadText(language: String): String? {
        // Content is trimmed, and a file that is empty after trimming counts as missing, so the
        // caller falls back to English.
        return javaClass.classLoader.getResource(resourcePath(id, language))?.readBytes()
            ?.toString(Charsets.UTF_8)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    companion object {
        const val DEFAULT_LANGUAGE = "en"
        val SUPPORTED_LANGUAGES = setOf("en", "ru")
        private val texts = ConcurrentHashMap<Pair<String, String>, String>()

        fun findById(id: String): BuiltInPrompt? {
            return entries.firstOrNull { it.id == id }
        }

        fun resourcePath(id: String, language: String): String {
            return "prompts/builtin/${id}_$language.md"
        }

        /**
         * Only the first two letters, lowercased, are compared. Null or an unsupported code such
         * as "de" gives "en".
         */
        private fun normalizeLanguage(naturalLanguage: String?): String {
            val language = naturalLanguage?.lowercase()?.take(2)
            return if (language in SUPPORTED_LANGUAGES) language!! else DEFAULT_LANGUAGE
        }
    }
}
