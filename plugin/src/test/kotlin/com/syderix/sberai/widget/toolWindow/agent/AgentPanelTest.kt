/*
 * Runs the Agent-mode chat panel end to end against the Standin backend, whose model turns a
 * message made of a tool name and JSON into that tool call. One application and signed-in project
 * serve the whole class: they are set up in a BeforeAll hook, which can be non-static only under
 * the PER_CLASS lifecycle. Each test builds its own AgentPanel, so chat state is not shared, but
 * files in the project folder are. Helpers poll the store's message list and the Swing tree for
 * tool cards, the approval panel and idleness. Tests answer approvals through approvalPanel.decide
 * and then wait for the turn to end.
 */
package com.syderix.sberai.widget.toolWindow.agent

import com.intellij.openapi.project.Project
import com.syderix.sberai.Standin
import com.syderix.sberai.agent.ExecuteCommandToolCall
import com.syderix.sberai.agent.Message
import com.syderix.sberai.agent.ToolCall
import com.syderix.sberai.agent.ToolCallStatus
import com.syderix.sberai.agent.WriteFileToolCall
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.context.ContextProvider
import com.syderix.sberai.client.config.model.Configuration
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.util.PathUtils
import com.syderix.sberai.widget.toolWindow.chat.ChatInputParameters
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.agent.component.tool.AbstractToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.message.SubagentMessagesComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.DiffToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.GlobToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.PlanModeToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.QuestionToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.SemanticSearchToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.TerminalToolComponent
import java.io.File
import javax.swing.JLabel
import javax.swing.JTextArea
import javax.swing.JToggleButton
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The agent chat (Agent mode) on a project against the backend stand-in, whose model calls the tool a message names
 * with the JSON after it: tool cards, approvals, auto-approve rules, the queue and checkpoints.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AgentPanelTest {
    /**
     * lateinit because the JUnit hook fills it, not the constructor.
     */
    private lateinit var project: Project

    @BeforeAll
    fun start() {
        Standin.app(Standin.backend("backend.signin" to "auto"))
        project = Standin.openProject()
        Standin.await("signed in") { TellaVanClientService.client.auth().isAuthorized().takeIf { it } }
    }

    /**
     * Resolves a name against the project's working folder, where the file tools write.
     */
    private fun file(name: String) = File(PathUtils.projectWorkingDir(project), name)
    private fun panel() = AgentPanel(project, {})
    private fun AgentPanel.send(text: String) = sendMessage(ChatInputParameters(UUID.randomUUID(), text))
    /**
     * The tool call of each assistant message, in chat order; messages without a tool are skipped.
     */
    private fun AgentPanel.tools(): List<ToolCall> = store.state.chatState.messages.mapNotNull { (it as? Message.AssistantMessage)?.tool }
    /**
     * Waits for the newest tool call awaiting approval, and only once the approval panel is
     * visible, so the decide call that follows has a panel to act on.
     */
    private fun AgentPanel.awaitApproval(): ToolCall = Standin.await("approval card") {
        tools().lastOrNull { it.status == ToolCallStatus.AWAITING_APPROVAL }?.takeIf { approvalPanel.isVisible }
    }
    private fun AgentPanel.awaitIdle() = Standin.await("turn finished") { isIdle().takeIf { it } }
    /**
     * Builds the write_file command text. The content is inserted unescaped, so it must hold no
     * quotes or backslashes.
     */
    private fun writeFile(name: String, content: String) = "write_file {\"file_path\":\"$name\",\"content\":\"$content\"}"
    /**
     * Polls the panel's Swing tree for the last card of type C whose tool call has the given
     * status; reified makes C's class available at run time.
     */
    private inline fun <reified C : AbstractToolComponent<*>> AgentPanel.card(status: ToolCallStatus): C = Standin.await("${C::class.simpleName} $status") {
        UIUtil.findComponentsOfType(this, C::class.java).lastOrNull { it.toolCall.status == status }
    }

    @Test
    fun `agent mode shows tool cards and asks approval for an edit and for a command, accepting writes the file`() {
        val panel = panel()
        panel.send(writeFile("a.txt", "hello"))
        assertTrue(panel.awaitApproval() is WriteFileToolCall)
        assertEquals("hello", panel.card<DiffToolComponent>(ToolCallStatus.AWAITING_APPROVAL).toolCall.finalContent)
        assertFalse(file("a.txt").exists(), "nothing is written before the user accepts")
        // Approves this call once, without adding an always-allow rule.
        panel.approvalPanel.decide(approved = true, always = false)
        panel.awaitIdle()
        assertEquals("hello", file("a.txt").readText())
        assertTrue(panel.getTokenUsage().usedTokens > 0, "the streamed answers report their token usage")
        assertEquals(ToolCallStatus.SUCCESS, panel.tools().single().status)
        panel.card<DiffToolComponent>(ToolCallStatus.SUCCESS)

        // The edit tool replaces old_string with new_string in a.txt; its card carries both sides.
        panel.send("edit {\"file_path\":\"a.txt\",\"old_string\":\"hello\",\"new_string\":\"bye\"}")
        panel.awaitApproval()
        val edit = panel.card<DiffToolComponent>(ToolCallStatus.AWAITING_APPROVAL).toolCall
        assertEquals("hello" to "bye", edit.initialContent to edit.finalContent)
        // Rejecting the edit leaves the file as the first turn wrote it.
        panel.approvalPanel.decide(approved = false, always = false)
        panel.awaitIdle()
        assertEquals("hello", file("a.txt").readText())

        panel.send("run_shell_command {\"command\":\"echo one\"}")
        assertTrue(panel.awaitApproval() is ExecuteCommandToolCall)
        assertEquals("echo one", panel.card<TerminalToolComponent>(ToolCallStatus.AWAITING_APPROVAL).toolCall.command)
        // A rejected command ends with REJECTED status and no chat error.
        panel.approvalPanel.decide(approved = false, always = false)
        panel.awaitIdle()
        assertEquals(ToolCallStatus.REJECTED, panel.tools().last().status)
        assertNull(panel.store.state.chatState.error)
    }

    @Test
    fun `a message sent before the configuration has an agent fails as a turn and leaves the chat idle`() {
        val settings = AppSettingsService.getInstance()
        val configuration = settings.configuration
        // An AgentConfig with default values replaces the fetched one. The finally block puts the
        // original back so later tests still have an agent.
        settings.setConfigurationForTests(configuration.copy(agent = Configuration.AgentConfig()))
        try {
            val panel = panel()
            // send returns null here; the failure is recorded in chatState.error instead of being
            // thrown.
            assertNull(panel.send("hello"))
            assertTrue(panel.isIdle())
            assertTrue(panel.store.state.chatState.error!!.message.isNotBlank())
        } finally {
            settings.setConfigurationForTests(configuration)
        }
    }

    @Test
    fun `an always-allow rule skips the next approval of that command`() {
        val panel = panel()
        val command = "run_shell_command {\"command\":\"echo two\"}"
        panel.send(command)
        panel.awaitApproval()
        // always = true stores the command as an auto-approved pattern, which the next line
        // checks.
        panel.approvalPanel.decide(approved = true, always = true)
        panel.awaitIdle()
        assertEquals(listOf("echo two"), panel.store.getAutoApprovedCommandPatterns())

        // The same command with an extra timeout argument still matches the stored pattern, so no
        // approval is asked.
        panel.send("run_shell_command {\"command\":\"echo two\",\"timeout\":5000}")
        panel.awaitIdle()
        val runs = panel.tools().filterIsInstance<ExecuteCommandToolCall>()
        // Both runs succeed, the second without the approval panel showing.
        assertEquals(listOf(ToolCallStatus.SUCCESS, ToolCallStatus.SUCCESS), runs.map { it.status })
        assertFalse(panel.approvalPanel.isVisible)
    }

    @Test
    fun `a message sent while the agent runs waits in the queue and runs after the turn`() {
        val panel = panel()
        panel.send(writeFile("q.txt", "queued"))
        panel.awaitApproval()
        // While a turn waits for approval, a new send is queued and returns null.
        assertNull(panel.send("and then say hi"))
        assertEquals(1, panel.queuedMessageCount())
        panel.approvalPanel.decide(approved = true, always = false)
        // The queued text becomes a user message only after the blocked turn goes on.
        Standin.await("queued message sent") {
            panel.store.state.chatState.messages.filterIsInstance<Message.UserMessage>().lastOrNull()?.takeIf { it.rawText == "and then say hi" }
        }
        panel.awaitIdle()
        assertEquals(0, panel.queuedMessageCount())
    }

    @Test
    fun `a message queued from the input keeps its attached file`() {
        val panel = panel()
        panel.send(writeFile("r.txt", "queued"))
        panel.awaitApproval()
        file("notes.txt").writeText("remember this")
        val notes = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file("notes.txt"))!!
        // The file is first registered in the VFS so it can be attached; enqueueMessage takes the
        // input parameters as they are, attachments included.
        panel.enqueueMessage(ChatInputParameters(UUID.randomUUID(), "read the notes", contextFiles = listOf(ContextFile.Attachment(notes))))
        panel.approvalPanel.decide(approved = true, always = false)
        val sent = Standin.await("queued message sent") {
            panel.store.state.chatState.messages.filterIsInstance<Message.UserMessage>().lastOrNull()?.takeIf { it.rawText == "read the notes" }
        }
        panel.awaitIdle()
        // The attachment's text travels with the queued message.
        assertEquals(listOf("remember this"), sent.files.map { it.content })
    }

    @Test
    fun `send now on the queue panel stops the turn and runs the queued message at once`() {
        val panel = panel()
        panel.send(writeFile("s.txt", "never"))
        panel.awaitApproval()
        panel.send("say hi now")
        // Finds the queue row's send-now button by its localized label, polling until the row
        // appears.
        val sendNow = Standin.await("queue row") {
            UIUtil.findComponentsOfType(panel.bottomPanel(), RoundedButton::class.java).firstOrNull { it.text == TellaVanBundle.message("giga.code.chat.queue.send") }
        }
        // Clicked on the EDT, where Swing components must be used.
        ApplicationManager.getApplication().invokeAndWait { sendNow.doClick() }
        Standin.await("queued message sent") {
            panel.store.state.chatState.messages.filterIsInstance<Message.UserMessage>().lastOrNull()?.takeIf { it.rawText == "say hi now" }
        }
        panel.awaitIdle()
        // The pending write was never approved, so s.txt never exists.
        assertFalse(file("s.txt").exists())
        assertEquals(0, panel.queuedMessageCount())
    }

    @Test
    fun `editing an earlier message reverts the edits made after it`() {
        val panel = panel()
        panel.send(writeFile("c.txt", "one"))
        panel.awaitApproval()
        panel.approvalPanel.decide(approved = true, always = false)
        panel.awaitIdle()
        panel.send(writeFile("c.txt", "two"))
        panel.awaitApproval()
        panel.approvalPanel.decide(approved = true, always = false)
        panel.awaitIdle()
        assertEquals("two", file("c.txt").readText())

        // Index 1 is the second user message, the one whose write changed c.txt from one to two.
        val second = panel.store.state.chatState.messages.filterIsInstance<Message.UserMessage>()[1]
        panel.editMessage(second.id, "never mind")
        panel.awaitIdle()
        // Editing it restores c.txt as it was before that message's write.
        assertEquals("one", file("c.txt").readText())
        // The edited text replaces the second message; the first one stays, and no user message
        // follows the new one.
        assertEquals(listOf(writeFile("c.txt", "one"), "never mind"),
            panel.store.state.chatState.messages.filterIsInstance<Message.UserMessage>().map { it.rawText })
    }

    @Test
    fun `a glob card lists the files found, and a subagent's cards stand in its group`() {
        val panel = panel()
        file("found.txt").writeText("x")
        panel.send("glob {\"pattern\":\"**/*.txt\"}")
        panel.awaitIdle()
        assertTrue(panel.card<GlobToolComponent>(ToolCallStatus.SUCCESS).toolCall.result!!.files.any { it.path.endsWith("found.txt") })

        // The subagent's prompt is itself a glob command, so the model makes the subagent call
        // glob.
        panel.send("""agent {"description":"look","subagent_type":"Explore","prompt":"glob {\"pattern\":\"**/found.txt\"}"}""")
        panel.awaitIdle()
        val group = Standin.await("subagent group") { UIUtil.findComponentsOfType(panel, SubagentMessagesComponent::class.java).singleOrNull() }
        assertEquals("**/found.txt", UIUtil.findComponentsOfType(group, GlobToolComponent::class.java).single().toolCall.pattern)
        // Two glob cards in all, one from the first turn and one inside the group, so the
        // subagent's card is not repeated in the main list.
        assertEquals(2, UIUtil.findComponentsOfType(panel, GlobToolComponent::class.java).size, "the subagent's glob stands only in its group")
    }

    @Test
    fun `a semantic search card lists the code fragments found`() {
        // A file whose comment matches the query, so the search has something to find.
        file("src/InvoiceTax.kt").apply { parentFile.mkdirs() }.writeText("// Computes the tax of an invoice.\nfun invoiceTax(total: Double) = total * 0.2\n")
        // Waits for the search preparation to finish before the query is sent.
        runBlocking { ContextProvider.prepareForSearchAsync(project).join() }
        val panel = panel()
        // k caps the results at three, and the low threshold of 0.1 keeps weak matches.
        panel.send("semantic_search {\"query\":\"tax of an invoice\",\"k\":3,\"similarity_threshold\":0.1}")
        panel.awaitIdle()
        val found = panel.card<SemanticSearchToolComponent>(ToolCallStatus.SUCCESS).toolCall.result!!.items.first()
        assertEquals("src/InvoiceTax.kt", found.path)
        assertContains(found.content, "fun invoiceTax")
    }

    @Test
    fun `the question card asks the user and the answer reaches the model`() {
        val panel = panel()
        panel.send("""ask_user_question {"questions":[{"question":"Which colour?","options":[{"label":"red"},{"label":"blue"}]}]}""")
        panel.card<QuestionToolComponent>(ToolCallStatus.AWAITING_APPROVAL)
        // The question's options are toggle buttons in the approval panel, matched by label once
        // the panel shows.
        val blue = Standin.await("choice") { UIUtil.findComponentsOfType(panel.approvalPanel, JToggleButton::class.java).firstOrNull { it.text == "blue" && panel.approvalPanel.isVisible } }
        ApplicationManager.getApplication().invokeAndWait { blue.doClick() }
        panel.awaitIdle()
        // answers holds one list of chosen labels per question: here one question with one choice.
        assertEquals(listOf(listOf("blue")), panel.card<QuestionToolComponent>(ToolCallStatus.SUCCESS).toolCall.result!!.answers)
        assertTrue((panel.store.state.chatState.messages.last() as Message.AssistantMessage).content.contains("blue"))
    }

    @Test
    fun `leaving plan mode waits for the user's approval of the plan`() {
        val panel = panel()
        panel.send("enter_plan_mode {}")
        panel.awaitIdle()
        assertTrue(panel.store.state.chatState.planMode)
        // The plan file's path is taken from the backquoted .plan.md path in the tool result text.
        val plan = Regex("`([^`]*\\.plan\\.md)`").find(panel.card<PlanModeToolComponent>(ToolCallStatus.SUCCESS).toolCall.result.toString())!!.groupValues[1]
        // Writes a plan into that file so the approval card has text to show.
        File(plan).apply { parentFile.mkdirs() }.writeText("1. do it")

        // withPlanMode = true sends the message while plan mode is still on.
        panel.sendMessage(ChatInputParameters(UUID.randomUUID(), "exit_plan_mode {}", withPlanMode = true))
        panel.awaitApproval()
        // the plan card links to the plan file, and the approval card shows the plan
        assertTrue(UIUtil.findComponentsOfType(panel.card<PlanModeToolComponent>(ToolCallStatus.AWAITING_APPROVAL), JLabel::class.java).any { it.text == File(plan).name })
        assertContains(UIUtil.findComponentsOfType(panel.approvalPanel, JTextArea::class.java).single().text, "1. do it")
        panel.approvalPanel.decide(approved = false, always = false)
        panel.awaitIdle()
        assertTrue(panel.store.state.chatState.planMode)

        panel.sendMessage(ChatInputParameters(UUID.randomUUID(), "exit_plan_mode {}", withPlanMode = true))
        panel.awaitApproval()
        panel.approvalPanel.decide(approved = true, always = false)
        panel.awaitIdle()
        assertFalse(panel.store.state.chatState.planMode)
        // drop(1) skips the enter_plan_mode call, leaving the rejected exit followed by the
        // approved one.
        assertEquals(listOf(ToolCallStatus.REJECTED, ToolCallStatus.SUCCESS), panel.tools().drop(1).map { it.status })
    }

    @Test
    fun `later turns send the project info once, and after Compress the summary in place of the earlier turns`() {
        val panel = panel()
        // Sends one message, waits for the turn, and returns the last assistant text, which
        // reports the size of the request.
        fun turn(text: String): String {
            panel.send(text)
            panel.awaitIdle()
            return panel.store.state.chatState.messages.filterIsInstance<Message.AssistantMessage>().last().content
        }
        turn("one")
        turn("two")
        // the system prompt, the project info, two earlier exchanges and the new message
        assertContains(turn("three"), "7 message(s) in the request")
        // Compress folds the earlier turns into a summary kept in chatState.compactions.
        panel.compactNow()
        val summary = Standin.await("summary") { panel.store.state.chatState.compactions.lastOrNull()?.summary }
        assertContains(summary, "user: <user_query>")
        // the system prompt, the project info, the summary and its acknowledgement, the new message
        assertContains(turn("four"), "5 message(s) in the request")
    }
}
