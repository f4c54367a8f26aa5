/*
 * Shared helpers for the chat tool window: theme colors, retry and error classification for failed
 * requests, disposal of Swing component trees, and moving code between IDE editors and chat
 * snippets. Export asks for a target file with a save dialog, then streams the chat's messages
 * through the toYaml extensions at the bottom into one YAML sequence written by the lazily built
 * shared mapper. The toYaml chain turns messages, tool calls, maps, lists and strings into plain
 * maps, lists and trimmed strings, dropping empty or unsupported values before they reach the
 * mapper. The remaining top-level functions build small mouse-driven Swing behaviors.
 */
package com.syderix.sberai.widget.toolWindow.chat.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.JBColor
import com.intellij.util.IconUtil
import com.intellij.util.ui.JBUI
import com.syderix.sberai.agent.AgentChatState
import com.syderix.sberai.agent.koog.IncompleteToolCallException
import com.syderix.sberai.client.TellaVanClientResponseException
import com.syderix.sberai.client.MaxTokensException
import com.syderix.sberai.client.isTokenLimitExhausted
import com.syderix.sberai.client.chat.model.CodeSnippet
import com.syderix.sberai.service.chat.infra.Chat
import com.syderix.sberai.service.limits.TokenLimitGate
import com.syderix.sberai.util.TellaVanExceptionUtils
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.PathUtils
import com.syderix.sberai.util.provider.GitignoreProvider
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.chat.TextFragmentComponent
import java.awt.Component
import java.awt.Container
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.OutputStreamWriter
import java.io.Writer
import java.nio.file.Files
import java.nio.file.Path
import java.util.LinkedHashSet
import java.util.UUID
import javax.swing.Icon
import kotlin.math.min
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.agent.FinalAnswerToolCall
import com.syderix.sberai.agent.Message
import com.syderix.sberai.agent.ToolCall
import com.syderix.sberai.client.chat.model.ChatPair
import com.syderix.sberai.client.chat.model.Role
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.time.format.DateTimeFormatter
import javax.swing.JComponent

object ChatUtils {

    /**
     * Save dialog whose default file name comes from chooseFileToExport, offering the yaml
     * extension.
     */
    private val SAVE_DESCRIPTOR = FileSaverDescriptor(
        TellaVanBundle.message("giga.code.chat.export.dialog-title"),
        TellaVanBundle.message("giga.code.chat.export.dialog-description"),
        "yaml"
    )
    /**
     * User-data key that markEditor sets on an editor and isChatEditor reads back first.
     */
    private val GC_FLAG = Key.create<Boolean>("GIGA_CHAT_FLAG")

    /**
     * Each JBColor takes the light-theme RGB value first and the dark-theme value second; the
     * colors below follow the same order.
     */
    val USER_BACKGROUND_COLOR = JBColor(
        0xEEEEEE, 0x42454B
    )
    val ACCENT_COLOR = JBColor(0xC084FF, 0xC084FF)
    val DROP_DOWN_PANEL_COLOR = JBColor(0xE2E2E2, 0x2D2F30)
    val SELECTED_ITEM_COLOR = JBColor(0xC084FF, 0xC084FF)
    /**
     * Reuses the panel background so assistant messages blend with the tool window; the cast
     * assumes PanelBackground is a JBColor instance.
     */
    val ASSISTANT_BACKGROUND_COLOR = JBColor.PanelBackground as JBColor
    val COMPONENT_BACKGROUND_COLOR = JBColor(
        0xECEBEB, 0x42454B
    )
    val RED_BORDER_COLOR = JBColor(
        0xFF3200,
        0xFF3200
    )
    val YELLOW_BORDER_COLOR = JBColor(
        0xFFC800,
        0xFFC800
    )
    val INPUT_BUTTON_BACKGROUND_COLOR = JBColor(
        0xCAC8C8, 0xFFFFFF
    )
    val BACK_BUTTON_BACKGROUND_COLOR: JBColor = JBColor(
        0x838282, 0xA3A1A1
    )
    val LINK_COLOR = JBColor(
        0x4DAAFC, 0x4DAAFC
    )
    val LINK_CUSTOMIZE_COLOR: JBColor = JBColor(
        JBUI.CurrentTheme.Link.Foreground.ENABLED, JBUI.CurrentTheme.Link.Foreground.ENABLED
    )
    val LINK_BACKGROUND_COLOR: JBColor = JBColor(
        0xC8DAEB, 0x2C3640
    )
    val TIPS_BACKGROUND_COLOR: JBColor = JBColor(
        0xCAC8C8, 0x646464
    )
    val CUSTOMIZE_BUTTON_BACKGROUND = JBColor(
        0xCAC8C8,
        0x2D2D2D
    )
    val ONBOARDING_BUTTON_COLOR = JBColor(
        0xCAC8C8,
        0x464646
    )
    val UPDATE_BUTTON_COLOR = JBColor(
        0x3574F0, 0x3574F0
    )

    /**
     * A getter, so the toolbar's default button height is read on every access rather than cached.
     */
    val actionButtonMinimumHeight: Int get() = ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE.height

    /** Whether a failed request may be retried. */
    fun isRetriable(e: Throwable): Boolean = when {
        e is MaxTokensException -> false
        e is IncompleteToolCallException && e.outOfOutputTokens -> false
        // 402 (payment required) is terminal.
        e is TellaVanClientResponseException && e.statusCode == 402 -> false
        else -> !isTokenLimitExhausted(e)
    }

    /** True when [e] is a token-limit failure while sending is blocked by the limit gate. */
    fun isExplainedByLimitBanner(e: Throwable): Boolean =
        isTokenLimitExhausted(e) && TokenLimitGate.isSendBlocked()

    /** True if [e] is (or is caused by) a token-limit-exhausted TellaVan error. */
    fun isTokenLimitExhausted(e: Throwable): Boolean {
        // The visited set stops the walk on cyclic cause chains.
        val visited = LinkedHashSet<Throwable>()
        var cur: Throwable? = e
        while (cur != null && visited.add(cur)) {
            if (cur is TellaVanClientResponseException && cur.isTokenLimitExhausted) return true
            cur = cur.cause
        }
        return false
    }

    /** Maps a failure to a user-facing message, falling back to a generic error text. */
    fun mapToUserMessage(e: Throwable): String =
        TellaVanExceptionUtils.mapToUserMessage(e)
            ?: with(TellaVanExceptionUtils) {
                TellaVanBundle.message("giga.code.chat.settings.message.list.error.message").substitute(null)
            }

    /**
     * Disposes the descendants of c but not c itself, and removes nothing from the hierarchy. A
     * Disposable child is handed to Disposer and not descended into. Any other container is
     * searched recursively.
     */
    fun disposeTree(c: Container) {
        c.components.forEach {
            if (it is Disposable) Disposer.dispose(it)
            else if (it is Container) disposeTree(it)
        }
    }

    /**
     * An explicit flag set by markEditor takes precedence. Without it, the editor counts as a chat
     * editor only when its component is a ChatMessagePanel.
     */
    fun isChatEditor(editor: Editor): Boolean =
        editor.getUserData(GC_FLAG) ?: (editor.component is TextFragmentComponent.ChatMessagePanel)

    fun markEditor(editor: Editor) = editor.putUserData(GC_FLAG, true)

    /**
     * Opens the snippet's file, or an in-memory copy from getVirtualFile, at line snippet.from
     * without moving focus to it. For a partial snippet, each text editor opened this way also
     * gets its caret and selection set to the snippet's lines.
     */
    fun openInEditor(project: Project, snippet: CodeSnippet) {
        getVirtualFile(project, snippet)?.let {
            val descriptor = OpenFileDescriptor(project, it, snippet.from, 0)
            val manager = FileEditorManager.getInstance(project)
            val editors = manager.openEditor(
                descriptor,
                false
            )
            if (!snippet.isFullFile) {
                editors.forEach { editor ->
                    if (editor is TextEditor) {
                        val e = editor.editor
                        // The selection is applied only once the editor has loaded, since line
                        // offsets need the loaded document.
                        manager.runWhenLoaded(e) {
                            val doc = e.document
                            // Clamps both lines to the last line of the document, and to 0 for
                            // an empty one. With 10 lines and snippet.to = 15, the selection ends
                            // at line 9.
                            val f = doc.getLineStartOffset(min(snippet.from, (doc.lineCount - 1).coerceAtLeast(0)))
                            val t = doc.getLineEndOffset(min(snippet.to, (doc.lineCount - 1).coerceAtLeast(0)))
                            e.caretModel.moveToOffset(f)
                            e.selectionModel.setSelection(f, t)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when no text editor is selected or its document has no backing file. With no
     * selection, or with wholeText set, the snippet is the entire document text and is marked as a
     * whole file. from and to are zero-based line numbers of the selection ends. With no selection
     * both ends sit at the caret, so from equals to.
     */
    fun getSnippetFromSelectedEditor(project: Project, wholeText: Boolean = false): CodeSnippet? {
        val editorManager = FileEditorManager.getInstance(project)
        val editor = editorManager.selectedTextEditor ?: return null
        val selection = editor.selectionModel
        val code = selection.selectedText
        val isWholeFile = code.isNullOrEmpty() || wholeText
        val document = editor.document
        val from = document.getLineNumber(selection.selectionStart)
        val to = document.getLineNumber(selection.selectionEnd)
        val file = FileDocumentManager.getInstance().getFile(document) ?: return null
        if (!isWholeFile && code.isNullOrEmpty()) {
            return null
        }
        // Stores the path relative to the project, which getVirtualFile later turns back into an
        // absolute path.
        val filePath = PathUtils.toRelativeToProjectSystemIndependentPath(
            project,
            file.path
        )
        val snippetCode = if (isWholeFile) document.text else code ?: ""

        return CodeSnippet(
            filePath, from, to, snippetCode, isWholeFile, Language.fromVirtualFile(file).modelValue
        )
    }

    fun export(chat: Chat) {
        export(chat.id) {
            // Each chat pair contributes a nested list of up to two entries, so the exported
            // sequence holds one list per request.
            writeYaml(it, chat.messages.asSequence().mapNotNull { pair -> pair.toYaml() })
        }
    }

    fun export(chat: AgentChatState) {
        export(chat.id) {
            // Agent messages whose conversion yields null, such as an assistant message with empty
            // content and no tool call, are left out of the export.
            writeYaml(it, chat.messages.asSequence().mapNotNull { msg -> msg.toYaml() })
        }
    }

    /**
     * Single-file chooser. The extension is lowercased before lookup, so "PNG" matches "png".
     * Files without an extension and files ignored by gitignore are hidden. Image extensions are
     * offered only when includeImages is true.
     */
    fun selectAttachmentFiles(project: Project, includeImages: Boolean = false): Array<VirtualFile> {
        val extensions =
            if (includeImages) SupportedExtensions.ALL + SupportedExtensions.IMAGES else SupportedExtensions.ALL
        return FileChooser.chooseFiles(
            FileChooserDescriptor(
                true,
                false,
                false,
                false,
                false,
                false
            ).withFileFilter {
                val extension = it?.extension?.lowercase() ?: return@withFileFilter false
                extension in extensions && !GitignoreProvider.isFileIgnored(project, it)
            },
            project,
            null
        )
    }

    /**
     * Same single-file chooser, limited to sound extensions. Here the extension is looked up
     * exactly as written, without lowercasing.
     */
    fun selectAudioFiles(project: Project): Array<VirtualFile> {
        return FileChooser.chooseFiles(
            FileChooserDescriptor(
                true,
                false,
                false,
                false,
                false,
                false
            ).withFileFilter { file ->
                file != null && file.extension != null && SupportedExtensions.SOUNDS.contains(file.extension) && !GitignoreProvider.isFileIgnored(project, file)
            },
            project,
            null
        )
    }

    fun copyToClipboard(text: String) {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }

    /**
     * Pre-order, depth-first: the action runs on a container before any of its children.
     */
    fun forEachComponentInHierarchy(component: Component, action: (Component) -> Unit) {
        action(component)
        if (component is Container) {
            component.components.forEach { forEachComponentInHierarchy(it, action) }
        }
    }

    /**
     * The icon is scaled to 80% in the ancestor's scale context, and the button gets a 4-pixel
     * empty border.
     */
    fun createToolbarButton(icon: Icon, ancestor: Component?): RoundedButton {
        return RoundedButton(
            IconUtil.scale(icon, ancestor, 0.8f),
            color = ASSISTANT_BACKGROUND_COLOR
        ).apply {
            border = JBUI.Borders.empty(4)
        }
    }

    /**
     * Wraps every item in one top-level YAML sequence, in sequence order. Because the sequence is
     * lazy, each item is converted only as it is written. The generator is closed by use even if a
     * write fails.
     */
    fun <T> writeYaml(writer: Writer, items: Sequence<T>) {
        YAML_OBJECT_MAPPER.createGenerator(writer).use { gen ->
            gen.writeStartArray()
            for (item in items) {
                YAML_OBJECT_MAPPER.writeValue(gen, item)
            }
            gen.writeEndArray()
        }
    }

    /**
     * Does nothing when the dialog is cancelled. Otherwise it writes UTF-8 to the chosen path,
     * replacing any existing content, and closes the writer afterwards.
     */
    private fun export(id: UUID, export: (Writer) -> Unit) {
        chooseFileToExport(id)?.also { path ->
            val writer = OutputStreamWriter(Files.newOutputStream(path), Charsets.UTF_8)
            writer.use { export(writer) }
        }
    }

    /**
     * Proposes "<chat id>.yaml" as the file name and returns null when no file is chosen.
     */
    private fun chooseFileToExport(id: UUID): Path? =
        FileChooserFactory.getInstance().createSaveFileDialog(
            SAVE_DESCRIPTOR,
            null as Project?
        ).save("$id.yaml")?.file?.toPath()

    /**
     * Uses the real file when it exists on disk and the local file system finds it. Otherwise it
     * builds an in-memory file holding the snippet code, named after the last path segment with
     * its file type looked up from that name: "src/app/Main.kt" gives "Main.kt".
     */
    private fun getVirtualFile(project: Project, snippet: CodeSnippet): VirtualFile {
        val path = PathUtils.toAbsoluteSystemIndependentPath(project, snippet.filePath)
        return (if (Files.exists(Path.of(path))) LocalFileSystem.getInstance().findFileByPath(
            path
        ) else null)
            ?: let {
                val name = snippet.filePath.takeLastWhile { ch -> ch != '/' }
                val fileType =
                    FileTypeRegistry.getInstance().getFileTypeByFileName(name)
                LightVirtualFile(name, fileType, snippet.code)
            }
    }
}

/**
 * Shared by writeYaml and by ToolCall conversion and built on first use. Output has no document
 * start marker, unsplit lines, minimal quoting and literal blocks for multi-line strings. Dates
 * are written as text rather than numbers, and null bean properties are omitted.
 */
internal val YAML_OBJECT_MAPPER: ObjectMapper by lazy {
    ObjectMapper(
        YAMLFactory()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            .disable(YAMLGenerator.Feature.SPLIT_LINES)
            .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
            .enable(YAMLGenerator.Feature.LITERAL_BLOCK_STYLE)
    )
        .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)
        .registerModules(JavaTimeModule())
        .registerKotlinModule()
}

/**
 * The returned adapter only toggles the receiver's visibility. It takes effect once the caller
 * registers it as a mouse listener on some component.
 */
fun JComponent.visibleOnHoverMouseListener(): MouseAdapter {
    return object : MouseAdapter() {
        override fun mouseEntered(e: MouseEvent?) {
            isVisible = true
        }

        override fun mouseExited(e: MouseEvent?) {
            isVisible = false
        }
    }
}

/**
 * Shows or hides the receiver together with every listed component on each enter or exit.
 */
fun JComponent.visibleOnHoverMouseListener(vararg components: JComponent): MouseAdapter {
    return object : MouseAdapter() {
        override fun mouseEntered(e: MouseEvent?) {
            isVisible = true
            components.forEach { it.isVisible = true }
        }

        override fun mouseExited(e: MouseEvent?) {
            isVisible = false
            components.forEach { it.isVisible = false }
        }
    }
}

/**
 * Удаляет компонент по индексу и диспозит его, если он [Disposable] или детей, если он [Container]
 */
fun Container.removeAndDispose(index: Int) {
    // Fetched before removal, because remove shifts the later components down one index. An index
    // out of range fails here, before anything is removed.
    val component = getComponent(index)
    remove(index)
    if (component is Disposable) Disposer.dispose(component)
    else if (component is Container) ChatUtils.disposeTree(component)
}

/**
 * Создает кликабельный тег
 */
fun createClickableLabel(text: String, onClick: () -> Unit): JBLabel {
    return JBLabel(text).apply {
        foreground = UIUtil.getContextHelpForeground()
        border = JBUI.Borders.emptyTop(4)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

        addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent?) {
                // Fires on release only if the pointer is still over the label, so pressing and
                // dragging off cancels the click.
                if (e != null && contains(e.point)) {
                    onClick()
                }
            }

            override fun mouseEntered(e: MouseEvent?) {
                foreground = JBUI.CurrentTheme.Arrow.foregroundColor(true)
            }

            override fun mouseExited(e: MouseEvent?) {
                foreground = UIUtil.getContextHelpForeground()
            }
        })
    }
}

/**
 * Second precision with no zone or offset in the output.
 */
private val DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/**
 * The request and its response are two entries, each with its own role and time.
 */
fun ChatPair.toYaml(): Any? {
    // listOfNotNull drops a missing response, so an unanswered request exports as a one-entry
    // list. Empty request or response text becomes a null value.
    return listOfNotNull(
        buildMap<String, Any?> {
            put("from", Role.USER.toString())
            put("at", request.time.format(DATE_FORMATTER))
            put("query", request.rawContent.toYaml())
        },
        response?.let {
            buildMap<String, Any?> {
                put("from", Role.ASSISTANT.toString())
                put("at", it.time.format(DATE_FORMATTER))
                put("answer", it.rawContent.toYaml())
            }
        }
    )
}

/**
 * A user message exports its text and, if present, its attached files. An assistant message
 * exports its content if non-empty and otherwise its tool call, which may itself be null. A tool
 * message exports its text.
 */
private fun Message.toYaml(): Any? {
    return when (this) {
        is Message.AbstractUserMessage -> buildMap<String, Any?> {
            put("text", rawText)
            if (files.isNotEmpty()) put(
                "files",
                files.map { mapOf("path" to it.path, "content" to it.content.toYaml()) }
            )
        }

        is Message.AssistantMessage -> if (content.isNotEmpty()) mapOf("content" to content.toYaml()) else tool?.toYaml()
        is Message.ToolMessage -> mapOf("text" to text.toYaml())
    }
}

/**
 * A final answer exports only its answer. Any other tool call is converted to a map by the shared
 * mapper and then cleaned by the Map overload.
 */
private fun ToolCall.toYaml(): Any? {
    return when (this) {
        is FinalAnswerToolCall -> mapOf("answer" to answer.toYaml())
        else -> YAML_OBJECT_MAPPER.convertValue(this, object : TypeReference<Map<String, Any>>() {}).toYaml()
    }
}

/**
 * Dispatches to the typed overloads below. Empty strings and values of any other type, such as
 * numbers or booleans, become null.
 */
private fun Any?.toYaml(): Any? {
    return when (this) {
        is CharSequence -> if (isNotEmpty()) toYaml() else null
        is List<*> -> toYaml()
        is Map<*, *> -> toYaml()
        else -> null
    }
}

// Drops non-string keys and the "id"/"status" service fields
private fun Map<*, *>.toYaml(): Map<*, *> {
    // LinkedHashMap keeps the source map's key order in the output.
    val result = LinkedHashMap<Any?, Any?>()
    for ((key, value) in this) {
        val k = key as? CharSequence ?: continue
        if (k in setOf("id", "status")) continue
        result.put(k, value.toYaml())
    }
    return result
}

/**
 * Elements that convert to null are dropped: ["a", "", 5] becomes ["a"].
 */
private fun List<*>.toYaml(): List<Any?> = mapNotNull { it.toYaml() }

/**
 * Strips trailing whitespace from every line and rejoins the lines with "\n": "a  \r\nb\t" becomes
 * "a\nb".
 */
private fun CharSequence.toYaml(): String = lineSequence().joinToString("\n") { it.trimEnd() }
