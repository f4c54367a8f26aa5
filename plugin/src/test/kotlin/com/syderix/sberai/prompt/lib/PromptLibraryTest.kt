/*
 * Tests the prompt library end to end. Adding a prompt stores it in the chat-actions group of
 * PromptLibrarySettings, and the editor's chat context menu then lists it by name. Exporting to an
 * XML file and importing it back gives that group again. A second test calls merge on two plain
 * maps.
 */
package com.syderix.sberai.prompt.lib

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.components.service
import com.syderix.sberai.Standin
import com.syderix.sberai.prompt.lib.service.PromptLibrarySettings
import com.syderix.sberai.prompt.lib.utils.PromptLibraryUtils
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The prompt library: a prompt added there is offered in the editor's context menu and travels as a file. */
class PromptLibraryTest {
    /**
     * Built with the test instance, so each test runs against a started app with the default
     * backend config and an open project.
     */
    private val project = run { Standin.app(Standin.backend()); Standin.openProject() }

    private fun menuTexts(): List<String?> {
        val menu = ActionManager.getInstance().getAction("ChatContextMenuActionGroup") as ActionGroup
        // single() fails the check unless the context group holds exactly one nested group, whose
        // children's texts are the prompt names.
        val chatActions = menu.getChildren(null).filterIsInstance<ActionGroup>().single()
        return chatActions.getChildren(null).map { it.templatePresentation.text }
    }

    @Test
    fun `a prompt added shows in the editor menu and goes out and back in as a file`() {
        PromptLibraryUtils.addNewPromptAndShowLibrary(project, "Rewrite this in idiomatic Kotlin.")
        val groups = service<PromptLibrarySettings>().groups
        val added = groups[KnownPromptGroups.CHAT_ACTIONS.uid]!!.prompts.single()
        assertEquals("Rewrite this in idiomatic Kotlin.", added.text)
        assertTrue(added.name in menuTexts())

        val file = Files.createTempFile("prompts", ".xml").toFile()
        PromptLibraryUtils.export(file, groups)
        val imported = PromptLibraryUtils.import(file.toPath())
        // Only the chat-actions group is compared, so the imported map must hold that group and
        // nothing else.
        assertEquals(groups.filterKeys { it == KnownPromptGroups.CHAT_ACTIONS.uid }, imported)
    }

    @Test
    fun `importing with merge keeps the library's prompt over an imported one of the same name`() {
        val uid = KnownPromptGroups.CHAT_ACTIONS.uid
        val mine = mapOf(uid to StoredPromptGroup(mutableListOf(StoredPrompt("Fix", "mine"), StoredPrompt("Doc", "document"))))
        val theirs = mapOf(uid to StoredPromptGroup(mutableListOf(StoredPrompt("Fix", "theirs"), StoredPrompt("Test", "test it"))))
        // Worked case: both sides have "Fix", and the library's text "mine" keeps its place. "Doc"
        // follows, and only the new "Test" is appended from the import.
        assertEquals(listOf("Fix" to "mine", "Doc" to "document", "Test" to "test it"),
            PromptLibraryUtils.merge(mine, theirs)[uid]!!.prompts.map { it.name to it.text })
    }
}
