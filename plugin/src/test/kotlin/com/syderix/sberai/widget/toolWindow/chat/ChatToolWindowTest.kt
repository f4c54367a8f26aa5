/*
 * Runs the Chat tool window in a headless IDE against a backend on a free local port and checks it
 * end to end. One shared instance (PER_CLASS) runs the tests in @Order, so state carries over
 * between them. Test 1 needs the signed-out session that openProject leaves, test 2 signs in, and
 * every later test relies on that session, the router's chat and the states collected in
 * listStates. UI reads and actions go through edt. Waits poll every 100 ms for up to 20 s, and
 * find walks the whole component tree, not only direct children.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.standin.Launcher
import com.intellij.standin.UiData
import com.syderix.sberai.Standin.edt
import com.syderix.sberai.api.ChatIntegration
import com.syderix.sberai.backend.BackendStandin
import com.syderix.sberai.client.chat.ChatService.Response
import com.syderix.sberai.prompt.lib.BuiltInPrompt
import com.syderix.sberai.prompt.lib.BuiltInPromptState
import com.syderix.sberai.prompt.lib.service.PromptLibrarySettings
import com.syderix.sberai.service.auth.AuthState
import com.syderix.sberai.service.auth.AuthStateService
import com.syderix.sberai.service.chat.ChatService
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.SettingsFetchState
import com.syderix.sberai.widget.toolWindow.chat.input.AttachmentRejectedListener
import com.syderix.sberai.widget.toolWindow.chat.input.ChatContextFileManager
import com.syderix.sberai.widget.toolWindow.chat.input.ChatInputPanel
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile
import com.syderix.sberai.widget.toolWindow.chat.list.ChatListItemPanel
import com.syderix.sberai.widget.toolWindow.chat.list.ChatListItemState
import com.syderix.sberai.widget.toolWindow.chat.list.ChatListener
import com.syderix.sberai.widget.toolWindow.chat.router.ChatRouterPanel
import com.syderix.sberai.widget.toolWindow.chat.signin.SignInPanel
import com.syderix.sberai.widget.toolWindow.chat.util.ImageAttachmentValidator
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.syderix.sberai.widget.common.EditableLabel
import com.syderix.sberai.widget.toolWindow.agent.component.message.AssistantMessageComponent
import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JButton
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/**
 * The Chat tool window in the IDE mode, headless, against the backend stand-in (browser sign-in):
 * signed out it shows the sign-in card; signed in it answers, keeps tabs and saved chats, and takes
 * context from "Add to chat".
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ChatToolWindowTest {
    /**
     * Opened once in openProject and reused by every test.
     */
    private lateinit var project: Project
    /**
     * The router's first visible child is the card on show (sign-in or chat), and its chat
     * property holds the chat view once it exists.
     */
    private lateinit var router: ChatRouterPanel
    /**
     * Every ChatListItemState published on ChatListener.TOPIC, in arrival order. It is a
     * thread-safe list, so the listener can append while the test thread reads it; tests 2 and 7
     * compare against it.
     */
    private val listStates = CopyOnWriteArrayList<ChatListItemState>()

    @BeforeAll
    fun openProject() {
        // Port 0 lets the OS choose a free port, and the socket is closed at once so the backend
        // can bind that same number.
        val port = ServerSocket(0).use { it.localPort }
        // Clears any backend.signin value, such as the "auto" that other tests request, so this
        // session starts signed out as test 1 expects.
        System.clearProperty("backend.signin")
        BackendStandin.main(arrayOf(port.toString()))
        // Set after the backend is up and before the application starts, so the plugin URL already
        // points at the running backend.
        System.setProperty("jarvis.plugin.url", "http://127.0.0.1:$port/plugin.json")
        ApplicationManager.start(headless = true)
        val dir = Files.createTempDirectory("chat-project")
        // Main.kt is the file that test 2 asks about and that test 6 attaches.
        Files.writeString(dir.resolve("Main.kt"), "fun main() = println(\"hi\")\n")
        project = Launcher.openProject(dir)
        waitUntil { AppSettingsService.getInstance().fetchState == SettingsFetchState.SUCCESS }
        // The subscription is made before the tool window is shown, so no list state from the
        // first chat is missed.
        project.messageBus.connect().subscribe(ChatListener.TOPIC, object : ChatListener {
            override fun changed(id: UUID, hasUnreadMessages: Boolean) = Unit
            override fun stateChanged(id: UUID, state: ChatListItemState) { listStates.add(state) }
        })
        val window = ToolWindowManager.getInstance(project).getToolWindow("Chat")!!
        edt { window.show() }
        // single also asserts that the window holds exactly one router.
        router = find<ChatRouterPanel>(window.component).single()
        // The chat view appears asynchronously after show, and tests 2 to 8 dereference
        // router.chat with !!.
        waitUntil { edt { router.chat != null } }
    }

    @Test
    @Order(1)
    fun `unauthorised, the chat window shows the sign-in card`() {
        waitUntil { service<AuthStateService>().state is AuthState.Unauthorized }
        // shownCard checks which card is actually visible, not merely that a SignInPanel exists
        // somewhere in the tree.
        waitUntil { edt { shownCard() is SignInPanel } }
    }

    @Test
    @Order(2)
    fun `once signed in, an Ask question shows the streamed answer`() {
        // The browser part: the user signs in on the page, which then calls the IDE back.
        val signIn = URI(service<AuthStateService>().signInUrl()!!).toURL().openConnection() as HttpURLConnection
        // Redirects are not followed, so the status of the sign-in page itself is checked, and any
        // 2xx or 3xx code passes.
        signIn.instanceFollowRedirects = false
        assertTrue(signIn.responseCode in 200..399)
        // Called directly, in place of the page calling the IDE back. Afterwards the chat card
        // must replace the sign-in card.
        service<AuthStateService>().onAuthCallback()
        waitUntil { edt { shownCard() is ChatWebView } }

        val chat = router.chat!!
        // edt returns the job from sendMessage. Waiting on the job, then on a READY or ERROR
        // state, then asserting that the last state is READY tells a failed answer apart from a
        // slow one.
        val job = edt { chat.sendMessage("What does Main.kt print?", mode = com.syderix.sberai.widget.toolWindow.chat.model.ChatMode.ASK) }!!
        waitUntil { job.isCompleted }
        waitUntil { ChatListItemState.READY in listStates || ChatListItemState.ERROR in listStates }
        assertEquals(ChatListItemState.READY, listStates.last())
        // Collects the text of every message panel in the chat, so the question can be found in
        // the answer.
        val answer = edt { find<TextFragmentComponent.ChatMessagePanel>(chat.chatPanel!!).map { it.text } }
        // The stand-in model answers by quoting the question it got.
        assertTrue(answer.any { "What does Main.kt print?" in it }, "answer shown: $answer")

        // ChatIntegration.chatCall sends the code along with the prompt.
        @Suppress("DEPRECATION")
        edt { service<ChatIntegration>().chatCall(project, "fun twice(x: Int) = 2 * x", BuiltInPrompt.EXPLAIN.id, "kotlin", "chat") }
        waitUntil { edt {
            // Only code panels inside an AssistantMessageComponent count, so the wait ends only
            // when the snippet appears in an answer.
            find<ChatCodePanel>(chat.chatPanel!!).filter { UIUtil.getParentOfType(AssistantMessageComponent::class.java, it) != null }
                .any { code -> find<javax.swing.JTextArea>(code).any { "fun twice(x: Int) = 2 * x" in it.text } }
        } }
    }

    @Test
    @Order(3)
    fun `the chat service streams the answer piece by piece`() {
        val question = "Explain recursion in two sentences."
        // Collects the whole flow, then keeps only the Content items, as raw text.
        val contents = runBlocking { project.service<ChatService>().getAnswer(question).toList() }
            .filterIsInstance<Response.Content>().map { it.value.rawContent }
        assertTrue(contents.size > 1, "streamed in pieces: $contents")
        // Each piece holds the whole text so far rather than a delta, so every piece must start
        // with the one before it. More than one piece proves the answer really streamed.
        contents.zipWithNext().forEach { (a, b) -> assertTrue(b.startsWith(a)) }
        assertTrue(question in contents.last())
    }

    @Test
    @Order(4)
    fun `saved chats list, open, rename and delete`() {
        val chat = router.chat!!
        edt { chat.showChatList() }
        // The list needs at least one saved chat, which the conversation from test 2 provides.
        val item = waitFor { edt { find<ChatListItemPanel>(chat).firstOrNull() } }
        val id = item.chat.id
        // Opening an item needs the full press, release and click sequence that click dispatches.
        edt { click(item) }
        waitUntil { edt { chat.chatPanel?.currentChatId == id } }

        edt { chat.showChatList() }
        waitFor { edt { find<ChatListItemPanel>(chat).firstOrNull { it.chat.id == id } } }
        // Switching to edit mode, setting the text and switching back to view mode is the sequence
        // expected to store the new name. The list is then reopened to read the name back from the
        // items.
        edt {
            val label = find<EditableLabel>(find<ChatListItemPanel>(chat).first { it.chat.id == id }).single()
            label.switchToEditMode()
            label.setText("Renamed chat")
            label.switchToViewMode()
        }
        edt { chat.showChatList() }
        waitUntil { edt { find<ChatListItemPanel>(chat).any { it.chat.id == id && it.chat.name == "Renamed chat" } } }

        // The item's last ActionButton is taken as its delete action and performed with the "Chat
        // history" place.
        edt { find<ActionButton>(find<ChatListItemPanel>(chat).first { it.chat.id == id }).last().let { UiData.perform(it.action, it, "Chat history") } }
        edt { chat.showChatList() }
        // The fixed pause lets the deletion land before polling. The last assert also checks that
        // no open tab still shows the deleted chat.
        Thread.sleep(500)
        waitUntil { edt { find<ChatListItemPanel>(chat).none { it.chat.id == id } } }
        assertTrue(edt { chat.chatTabs.allChats.none { it.currentChatId == id } })
    }

    @Test
    @Order(5)
    fun `New and Close tab actions open and close chat tabs`() {
        val tabs = router.chat!!.chatTabs
        val before = edt { tabs.allChats.size }
        // New Tab adds one tab and Close Tab then removes one, so the count returns to the value
        // read before.
        edt { UiData.perform(ActionManager.getInstance().getAction("TellaVanChatNewTab"), UiData.dataContext(project), "test") }
        waitUntil { edt { tabs.allChats.size == before + 1 } }
        edt { UiData.perform(ActionManager.getInstance().getAction("TellaVanChatCloseTab"), UiData.dataContext(project), "test") }
        waitUntil { edt { tabs.allChats.size == before } }
    }

    @Test
    @Order(6)
    fun `Add to chat attaches the file, and the editor prompts put text into the input`() {
        // refreshAndFindFileByIoFile makes the virtual file system see a file that was written
        // outside it.
        val file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(project.basePath!!.let { java.io.File(it, "Main.kt") })!!
        // This context answers only the project and virtual-file keys, matched by name; every
        // other key yields null.
        val context = DataContext { id -> if (id == CommonDataKeys.PROJECT.name) project else if (id == CommonDataKeys.VIRTUAL_FILE.name) file else null }
        edt { UiData.perform(ActionManager.getInstance().getAction("ChatAddContextAction"), context, "ProjectViewPopup") }
        val input = edt { router.chat!!.chatPanel!!.chatInputPanel }
        // The attached file shows up in the input panel as a label with its name.
        waitUntil { edt { find<com.intellij.ui.components.JBLabel>(input).any { it.text == "Main.kt" } } }

        // The editor menu's built-in "Explain" prompt, set to wait for the user's input.
        service<PromptLibrarySettings>().builtInPrompts[BuiltInPrompt.EXPLAIN.id] = BuiltInPromptState(waitForInput = true)
        val event = AnActionEvent.createFromDataContext("EditorPopup", null, context)
        val menu = (ActionManager.getInstance().getAction("ChatContextMenuActionGroup") as ActionGroup).getChildren(event)
        // The context menu is expected to hold exactly one nested group, the prompts, and Explain
        // is found there by its display name.
        val prompts = menu.filterIsInstance<ActionGroup>().single().getChildren(event)
        val explain = prompts.first { it.templatePresentation.text == BuiltInPrompt.EXPLAIN.promptName }
        edt { UiData.perform(explain, context, "EditorPopup") }
        // The prompt's effective text must fill the input field, with nothing sent.
        waitUntil { edt { find<com.syderix.sberai.widget.toolWindow.chat.input.ChatInputTextFieldWithCompletion>(router.chat!!.chatPanel!!.chatInputPanel).single().text == BuiltInPrompt.EXPLAIN.effectiveText() } }
    }

    @Test
    @Order(7)
    fun `an empty message is not sent`() {
        val panel = edt { router.chat!!.chatPanel!! }
        val input: ChatInputPanel = panel.chatInputPanel
        val states = listStates.size
        edt {
            // Whitespace-only text with send=true, then a click on the last button in the input,
            // taken as its send button.
            input.setUserInput("   \n  ", send = true)
            find<JButton>(input).last().doClick()
        }
        // After the pause, no new list state may have been published and the panel must still be
        // idle.
        Thread.sleep(500)
        assertEquals(states, listStates.size)
        assertTrue(edt { panel.isIdle() })
    }

    @Test
    @Order(8)
    fun `attachments are refused twice, past the cap and as unreadable images`() {
        val manager = edt { router.chat!!.chatPanel!!.chatInputPanel.chatFileMentionManager.chatContextFileManager }
        val rejected = CopyOnWriteArrayList<ImageAttachmentValidator.Rejection>()
        // The listener is added to the shared manager and collects every rejection reason it
        // reports.
        manager.addAttachmentRejectedListener(object : AttachmentRejectedListener {
            override fun onAttachmentRejected(file: ContextFile, rejection: ImageAttachmentValidator.Rejection) { rejected.add(rejection) }
        })
        val dir = java.nio.file.Path.of(project.basePath!!)
        // MAX_FILES + 1 text files, so one more than the cap.
        val files = (1..ChatContextFileManager.MAX_FILES + 1).map { i ->
            LocalFileSystem.getInstance().refreshAndFindFileByIoFile(Files.writeString(dir.resolve("f$i.txt"), "$i").toFile())!!
        }
        // The file has a .png name but no image data, so it cannot be read as an image.
        val image = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(Files.writeString(dir.resolve("pic.png"), "not a png").toFile())!!
        edt {
            manager.clear()
            assertTrue(manager.addAttachment(files[0]))
            // A duplicate is refused. The rejected list on the next lines shows that only the
            // image produced a rejection event.
            assertFalse(manager.addAttachment(files[0]))
            assertFalse(manager.addAttachment(image))
            assertEquals(listOf<ImageAttachmentValidator.Rejection>(ImageAttachmentValidator.Rejection.UnreadableImage), rejected.toList())
            // files[0] is already in, so MAX_FILES more files are tried and one fewer fit. For
            // example, with a cap of 5, files f2 to f6 are tried, f2 to f5 are added and f6 is
            // refused.
            val added = files.drop(1).count { manager.addAttachment(it) }
            assertEquals(ChatContextFileManager.MAX_FILES, manager.contextFiles.size)
            assertEquals(ChatContextFileManager.MAX_FILES - 1, added)
            // Leaves the shared manager empty again.
            manager.clear()
        }
    }

    /**
     * The first visible child of the router is the card on show.
     */
    private fun shownCard(): Component? = router.components.firstOrNull { it.isVisible }

    private fun click(c: Component) {
        for (type in listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
            // Press, release and click are sent synchronously at (1, 1) with the left button, so
            // listeners for any of the three events fire.
            c.dispatchEvent(MouseEvent(c, type, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1))
        }
    }

    private inline fun <reified T> find(root: Component): List<T> = all(root).filterIsInstance<T>()

    /**
     * Pre-order, with the root included, and recursive through every Container.
     */
    private fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap(::all) ?: emptyList())

    private fun waitUntil(condition: () -> Boolean) {
        waitFor { condition().takeIf { it } }
    }

    /**
     * Polls every 100 ms for 20 s. It tries once more after the deadline, then fails with "timed
     * out".
     */
    private fun <T : Any> waitFor(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            value()?.let { return it }
            Thread.sleep(100)
        }
        return value() ?: throw AssertionError("timed out")
    }
}
