/*
 * Adds four texts in a row and expects only the two distinct non-blank ones to be stored. The
 * repeated "Explain." and the whitespace-only text are refused. The stored names follow the
 * bundle's new-prompt pattern numbered 1 and 2. Only prompts added after the count taken
 * beforehand are compared.
 */
package com.syderix.sberai.prompt.lib.utils

import com.intellij.openapi.components.service
import com.syderix.sberai.Standin
import com.syderix.sberai.prompt.lib.KnownPromptGroups
import com.syderix.sberai.prompt.lib.service.PromptLibrarySettings
import com.syderix.sberai.widget.TellaVanBundle
import kotlin.test.Test
import kotlin.test.assertEquals

/** "Add to prompt library" from the editor. */
class PromptLibraryUtilsTest {
    @Test
    fun `a text already in the library or blank is not added again, each new prompt gets the next free name`() {
        Standin.app(Standin.backend())
        val project = Standin.openProject()
        fun prompts() = service<PromptLibrarySettings>().groups[KnownPromptGroups.CHAT_ACTIONS.uid]!!.prompts
        val before = prompts().size
        listOf("Explain.", "Refactor.", "Explain.", "  ").forEach { PromptLibraryUtils.addNewPromptAndShowLibrary(project, it) }
        assertEquals(listOf(1, 2).map { TellaVanBundle.message("giga.code.prompt.library.new-prompt-name", it) } to listOf("Explain.", "Refactor."),
            prompts().drop(before).let { added -> added.map { it.name } to added.map { it.text } })
    }
}
