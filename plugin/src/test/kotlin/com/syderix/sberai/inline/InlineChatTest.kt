/*
 * Drives inline chat in a real editor. Each instruction selects the first line, fires the inline
 * chat action, types into its input and submits. It then waits until the answer is in the document
 * and the Accept All and Reject All buttons are shown, which keep or restore the text. The other
 * two tests call PromptBuilder and DiffUtils directly, on a bare document and on strings.
 */
package com.syderix.sberai.inline

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.standin.Launcher
import com.syderix.sberai.Standin
import com.syderix.sberai.Standin.edt
import com.syderix.sberai.inline.ui.InlineChatButton
import com.syderix.sberai.inline.ui.UserInputArea
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.SettingsFetchState
import com.syderix.sberai.util.Language
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Inline chat in an open editor, against the backend stand-in, and the rules its prompts and diffs rest on. */
class InlineChatTest {
    private val code = "fun greet(name: String) = \"Hello, \" + name\n\nfun main() {\n    println(greet(\"World\"))\n}\n"

    /**
     * Walks a component and all its descendants depth first, so controls placed inside the editor
     * can be found.
     */
    private fun all(c: Component): Sequence<Component> = sequenceOf(c) + ((c as? Container)?.components?.asSequence()?.flatMap(::all) ?: emptySequence())

    @Test
    fun `an instruction on a selection yields diff blocks that Accept All keeps and Reject All takes back`() {
        Standin.app(Standin.backend("backend.signin" to "auto"))
        val dir = Files.createTempDirectory("inline")
        Files.writeString(dir.resolve("Main.kt"), code)
        val project = Launcher.openProject(dir)
        // The editor is opened only after the settings fetch has reported success.
        Standin.await("config fetched") { AppSettingsService.getInstance().fetchState.takeIf { it == SettingsFetchState.SUCCESS } }
        val file = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("Main.kt"))!!
        val editor: Editor = edt { (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor }
        // Finds an inline chat button by its label, or returns null while none is shown.
        val button = { text: String -> all(editor.contentComponent).filterIsInstance<InlineChatButton>().firstOrNull { it.text == text } }

        fun ask(instruction: String, expected: String) {
            val before = editor.document.text
            edt {
                // The range ends just before the first newline, so the selection is the first line
                // without its line break.
                editor.selectionModel.setSelection(0, before.indexOf('\n'))
                val action = ActionManager.getInstance().getAction("TellaVanInlineChat")
                // The data context answers the editor key only, and null for anything else.
                val event = AnActionEvent.createFromDataContext("test", null, DataContext { if (it == CommonDataKeys.EDITOR.name) editor else null })
                // update runs first because the enabled state it sets is checked before the action
                // is performed.
                action.update(event)
                assertTrue(event.presentation.isEnabled)
                action.actionPerformed(event)
                all(editor.contentComponent).filterIsInstance<UserInputArea>().single().text = instruction
                button("Submit")!!.doClick()
            }
            // The proposed code is written into the document while the diff awaits a decision, so
            // the document text is compared directly.
            Standin.await("the answer shown as a diff") { editor.document.text.takeIf { it == expected } }
            Standin.await("Accept All / Reject All") { edt { button("Accept All") } }
            edt {
                editor.caretModel.moveToOffset(0)
                // With the caret in the changed first line, block actions are enabled and
                // highlighters mark the diff.
                assertTrue(InlineChat.isBlockActionEnabled(editor, editor.caretModel.currentCaret))
                assertFalse(editor.markupModel.allHighlighters.isEmpty())
            }
        }

        val renamed = code.replaceFirst("fun greet", "fun welcome")
        ask("rename greet to welcome", renamed)
        edt { button("Accept All")!!.doClick() }
        assertEquals(renamed, editor.document.text)
        edt { assertTrue(all(editor.contentComponent).none { it is UserInputArea }) }

        ask("rename welcome to salute", code.replaceFirst("fun greet", "fun salute"))
        edt { button("Reject All")!!.doClick() }
        // Reject All returns to the text accepted earlier, not to the original code.
        assertEquals(renamed, editor.document.text)
        edt { assertFalse(InlineChat.isBlockActionEnabled(editor, editor.caretModel.currentCaret)) }
    }

    @Test
    fun `a selection gets the edit prompts with the selection split out, an empty range the insert prompts split at the caret`() {
        Standin.app(Standin.backend())
        // "val a = 1\n" is 10 characters, so 10..19 selects "val b = 2", and 10..10 is an empty
        // range at the start of the second line.
        val doc = DocumentImpl("val a = 1\nval b = 2\n")
        val edit = PromptBuilder.build("swap", doc, 10, 19, Language.KOTLIN)
        // The text before the selection is fenced with the lower-case language name, with an extra
        // newline before the closing fence.
        assertTrue("before the selection:\n```kotlin\nval a = 1\n\n```" in edit.user, edit.user)
        assertTrue("Selected code:\n```kotlin\nval b = 2\n```\n\nInstruction: swap" in edit.user, edit.user)
        assertTrue("edits code in place in the kotlin file" in edit.system, edit.system)
        // An equal start and end picks the insert prompts, with the text after the caret in place
        // of a selection.
        val insert = PromptBuilder.build("add c", doc, 10, 10, Language.KOTLIN)
        assertTrue("after the cursor:\n```kotlin\nval b = 2\n\n```\n\nInstruction: add c" in insert.user, insert.user)
        assertTrue("at the cursor" in insert.system, insert.system)
    }

    @Test
    fun `the answer that changes less wins - a whole-file answer replaces the file, a selection answer goes between prefix and suffix`() {
        val old = "a\nb\nc\nd\ne\n"
        // Placed between the prefix "a\nb\nc\nd\n" and the last argument "\n", "E" changes one
        // line. That is less than replacing the whole file with "E".
        assertEquals("a\nb\nc\nd\nE\n", DiffUtils.composeNewCode(old, "a\nb\nc\nd\n", "E", "\n").right)
        // Read as a whole file, this answer changes only a and e, two fragments. Placed between
        // prefix and "\n", it would add whole lines, so it replaces the file.
        val whole = DiffUtils.composeNewCode(old, "a\nb\nc\nd\n", "A\nb\nc\nd\nE\n", "\n")
        assertEquals("A\nb\nc\nd\nE\n", whole.right)
        assertEquals(2, whole.fragments.size)
    }
}
