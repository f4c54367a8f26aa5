package com.syderix.sberai.ctxmngr.signature

import com.intellij.lang.Language
import com.intellij.psi.PsiElement

/**
 * Один элемент контекста сигнатур.
 *
 * Все варианты несут сам [PsiElement]
 * и метод [toComment] для генерации суффикса вида:
 * - `// Superclass of `Parent`. Bodies omitted.`
 */
sealed class SignatureContext {
    /** PsiElement сигнатуры. */
    abstract val element: PsiElement

    /**
     * Сгенерировать краткий комментарий-суффикс.
     *
     * @param language язык целевого файла — определяет префикс (`//` или `#`).
     */
    fun toComment(language: Language): String {
        // The language id is compared ignoring case, and every language other than Python gets the
        // "//" prefix.
        val isPython = language.id.equals("Python", ignoreCase = true)
        val prefix = if (isPython) "# " else "// "
        val suffix = "Bodies omitted."
        val reason = when (this) {
            is CurrentClass -> "Current class."
            is Supertype -> when (kind) {
                SupertypeKind.SUPERCLASS -> "Superclass of `$parentName`."
                SupertypeKind.INTERFACE  -> "Interface of `$parentName`."
            }
            is Dependency -> reason.toCommentText()
        }
        // For a superclass of Parent outside Python this yields "// Superclass of `Parent`. Bodies
        // omitted."
        return "$prefix$reason $suffix"
    }

    /**
     * Класс, содержащий изменяемый символ.
     */
    data class CurrentClass(override val element: PsiElement) : SignatureContext()

    /**
     * Суперкласс или интерфейс текущего класса.
     */
    data class Supertype(
        override val element: PsiElement,
        val parentName: String,
        val kind: SupertypeKind,
    ) : SignatureContext()

    /**
     * Зависимость; её tier задаётся через [DependencyReason].
     */
    data class Dependency(
        override val element: PsiElement,
        val reason: DependencyReason,
    ) : SignatureContext()

    /**
     * Числовой приоритет для сортировки (чем меньше, тем выше приоритет).
     */
    fun priority(): Int = when (this) {
        is CurrentClass -> PRIORITY_CURRENT_CLASS
        is Supertype -> PRIORITY_SUPERTYPE
        is Dependency -> TIER_TO_PRIORITY[reason.priority()] ?: PRIORITY_TIER2
    }

    companion object {
        /**
         * Lower values sort first, so a tier-1 dependency outranks the current class, tiers 2 and
         * 3 fall between it and supertypes, and supertypes come last.
         */
        private const val PRIORITY_TIER1 = 1
        private const val PRIORITY_CURRENT_CLASS = 10
        private const val PRIORITY_TIER2 = 15
        private const val PRIORITY_TIER3 = 20
        private const val PRIORITY_SUPERTYPE = 30

        /**
         * priority() ranks any tier missing from this map as tier 2.
         */
        private val TIER_TO_PRIORITY: Map<Int, Int> = mapOf(
            1 to PRIORITY_TIER1,
            2 to PRIORITY_TIER2,
            3 to PRIORITY_TIER3,
        )
    }
}
