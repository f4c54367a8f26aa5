/*
 * Tests rules from creation to the chat request, and the dialog that names them. The shared
 * project is signed in before any test runs. Rules are created through RulesService and read back
 * as enabled rules and as Ask-mode prompt content. askInChat sends a real message through an
 * AgentPanel and reads the backend's answer, which reports how many messages the request held.
 * Turning a rule off goes through the combo box in the rule editor's header, and the dialog test
 * reaches the private name field and validation method by reflection.
 */
package com.syderix.sberai.rules

import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBTextField
import com.syderix.sberai.Standin
import com.syderix.sberai.agent.Message
import com.syderix.sberai.widget.toolWindow.agent.AgentPanel
import com.syderix.sberai.widget.toolWindow.chat.ChatInputParameters
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import java.util.UUID
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.rules.model.Rule
import com.syderix.sberai.rules.service.RulesService
import com.syderix.sberai.rules.ui.CreateRuleDialog
import com.syderix.sberai.rules.util.FrontmatterParser
import com.syderix.sberai.widget.TellaVanBundle
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import javax.swing.JComboBox
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Rules made on the Rules settings page and their way into the chat prompt. */
class RulesTest {
    /**
     * Waits until the client reports itself authorised, so every test starts from a signed-in
     * state.
     */
    private val project = run {
        Standin.app(Standin.backend("backend.signin" to "auto"))
        val project = Standin.openProject()
        Standin.await("signed in") { TellaVanClientService.client.auth().isAuthorized().takeIf { it } }
        project
    }
    private val rules = RulesService.getInstance(project)

    /**
     * Walks the Swing tree depth-first with the component itself first, so a combo box nested
     * anywhere in a header can be found.
     */
    private fun Component.all(): Sequence<Component> = sequenceOf(this) + ((this as? Container)?.components?.asSequence()?.flatMap { it.all() } ?: emptySequence())

    private fun askInChat(text: String): String {
        // A fresh panel is built on each call, so the messages joined below belong to this one
        // exchange only.
        val panel = AgentPanel(project, {}).apply { onModeSelected(ChatMode.ASK) }
        panel.sendMessage(ChatInputParameters(UUID.randomUUID(), text))
        // isIdle turning true is taken as the end of the answer.
        Standin.await("answer") { panel.isIdle().takeIf { it } }
        return panel.store.state.chatState.messages.filterIsInstance<Message.AssistantMessage>().joinToString { it.content }
    }

    @Test
    fun `a rule created is in the next chat prompt, unless it is turned off or for the other mode`() {
        // setProperty returns the previous user.home, which is kept for the finally block, while
        // the test runs with a fresh empty home directory.
        val home = System.setProperty("user.home", Files.createTempDirectory("home").toString())
        try {
            val rule = rules.createProjectRule("style")!!
            Files.writeString(rule.path, Files.readString(rule.path) + "Name every test in backticks.")
            val agentOnly = rules.createProjectRule("agent-only")!!
            // The agent-only rule's file is replaced by text whose header sets mode agent, so the
            // Ask-mode queries below must leave it out.
            Files.writeString(agentOnly.path, FrontmatterParser.updateMode("Only for the agent.", Rule.ChatMode.AGENT))

            // Only "style" is expected, because the agent-only rule is filtered out by its mode.
            val enabled = rules.getEnabledRules(Rule.ChatMode.ASK)
            assertEquals(listOf("style"), enabled.map { it.name })
            assertContains(rules.buildRulesContent(Rule.ChatMode.ASK)!!, "Name every test in backticks.")
            // Sent in the Ask mode of the chat: system prompt, project info, the rules, the user's message.
            assertContains(askInChat("hello"), "4 message(s) in the request")

            // Turned off in the rule's editor header, as the user does.
            val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(rule.path)!!
            val editor = FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor
            // The empty invokeAndWait lets pending UI events run before the header is read, and
            // each try yields null until the header exists.
            val header = Standin.await("rule editor header") { SwingUtilities.invokeAndWait {}; editor.editor.headerComponent }
            // The apply selector is the first combo box whose items include ApplyMode.OFF, so
            // other combo boxes in the header are passed over.
            val apply = header.all().filterIsInstance<JComboBox<*>>().first { box -> (0 until box.itemCount).any { box.getItemAt(it) == Rule.ApplyMode.OFF } }
            // The change is made on the event thread. Right after it, Ask mode has no enabled rule
            // left, so buildRulesContent returns null.
            SwingUtilities.invokeAndWait { apply.selectedItem = Rule.ApplyMode.OFF }
            assertNull(rules.buildRulesContent(Rule.ChatMode.ASK))
            // One message fewer than before: without rules the request carries the system prompt,
            // project info and the user's message.
            assertContains(askInChat("hello again"), "3 message(s) in the request")
        } finally {
            // Restored even when an assertion fails, so later tests see the real home.
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun `the new-rule dialog refuses an empty, an invalid or a taken name`() {
        // Taken names are given as file names with .md, yet the typed name "style" is refused as
        // taken, so the dialog compares the typed name against these file names.
        val dialog = CreateRuleDialog(project, Rule.Type.PROJECT, setOf("style.md"))
        val field = CreateRuleDialog::class.java.getDeclaredField("nameField").apply { isAccessible = true }.get(dialog) as JBTextField
        val validate = CreateRuleDialog::class.java.getDeclaredMethod("doValidate").apply { isAccessible = true }
        // Sets the field's text, runs doValidate, and returns the refusal message, or null when
        // the name passes.
        fun refusal(name: String) = field.run { text = name; (validate.invoke(dialog) as ValidationInfo?)?.message }

        assertEquals(TellaVanBundle.message("giga.code.rules.create.name.empty"), refusal("  "))
        assertEquals(TellaVanBundle.message("giga.code.rules.create.name.invalid"), refusal("a/b"))
        assertEquals(TellaVanBundle.message("giga.code.rules.create.name.exists"), refusal("style"))
        assertNull(refusal("naming"))
    }
}
