/*
 * Exercises the completion of the chat input with its provider driven by hand on the event
 * dispatch thread. A project with Main.kt, a review skill and a stored prompt is prepared first.
 * Then variants asks the provider for lookup items at the end of the text, and choose inserts an
 * item the way a completion popup would. File mentions are expected to join the context files,
 * skills to appear only in Agent mode at the start of the message, and "#" to pick a stored
 * prompt.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiFileFactory
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.Standin
import com.syderix.sberai.prompt.lib.KnownPromptGroups
import com.syderix.sberai.prompt.lib.StoredPrompt
import com.syderix.sberai.prompt.lib.service.PromptLibrarySettings
import com.syderix.sberai.skills.service.SkillsService
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The chat input's editor completes "@" with project files (which join the context), "/" with skills in Agent mode and "#" with saved prompts. */
class ChatInputCompletionTest {
    @Test
    fun `the chat input completes files, skills and prompts`() {
        // Turns on the agent and skills features, without which "/" completion has nothing to
        // offer.
        Standin.app(Standin.backend("backend.features" to "agent,skills"))
        val project = Standin.openProject()
        Files.writeString(Path.of(project.basePath!!, "Main.kt"), "fun main() {}\n")
        val skill = Files.createDirectories(Path.of(project.basePath!!, SkillsService.SKILLS_DIR, "review"))
        Files.writeString(skill.resolve("SKILL.md"), "---\nname: review\ndescription: Reviews code\n---\nReview it.\n")
        // Creates the chat-actions group if it is absent, then stores the "tests" prompt used by
        // the "#te" step below.
        service<PromptLibrarySettings>().groups.getOrPut(KnownPromptGroups.CHAT_ACTIONS.uid) { com.syderix.sberai.prompt.lib.StoredPromptGroup() }
            .prompts.add(StoredPrompt("tests", "Write tests for this code"))

        SwingUtilities.invokeAndWait {
            val input = ChatInputPanel(project, Disposer.newDisposable(), { null })
            val field = UIUtil.findComponentsOfType(input, ChatInputTextFieldWithCompletion::class.java).single()
            // addNotify is called so that field.editor exists, since choose dereferences it with
            // !!.
            field.addNotify()
            val provider = field.provider as ChatCompletionProvider
            fun variants(text: String): List<LookupElement> {
                field.setText(text)
                // The prefix comes from the provider itself, so the matcher filters the same way
                // the provider does.
                val prefix = provider.getPrefix(text, text.length)
                return CompletionResultSet(PrefixMatcher(prefix)).also { provider.addCompletionVariants(text, text.length, prefix, it) }.elements
            }
            fun choose(item: LookupElement) {
                // The typed prefix is replaced by the lookup string, and handleInsert then runs on
                // a plain-text PSI copy of the field's text.
                val start = field.text.length - provider.getPrefix(field.text, field.text.length).length
                field.document.replaceString(start, field.text.length, item.lookupString)
                val psi = PsiFileFactory.getInstance(project).createFileFromText("input.txt", PlainTextLanguage.INSTANCE, field.text)
                item.handleInsert(InsertionContext(field.editor!!, psi, start, field.text.length))
            }

            choose(variants("Explain @Ma").single { it.lookupString == "@Main.kt" })
            // The insert handler appends a space and adds Main.kt as a Mention context file.
            assertEquals("Explain @Main.kt ", field.text)
            val mention = input.chatFileMentionManager.chatContextFileManager.contextFiles.filterIsInstance<ContextFile.Mention>().single()
            assertEquals("Main.kt", mention.file.name)
            assertTrue(variants(field.text + "@Ma").none { it.lookupString == "@Main.kt" }, "a file in the context is not offered again")

            assertTrue(variants("/rev").isEmpty(), "no skills in Ask mode")
            input.selectMode(ChatMode.AGENT)
            assertEquals(listOf("/review"), variants("/rev").map { it.lookupString })
            // "/" completes only when it starts the message.
            assertTrue(variants("fix /rev").isEmpty(), "a skill only starts the message")

            choose(variants("#te").single())
            // The chosen prompt replaces the whole input, including the typed "#te".
            assertEquals("Write tests for this code", field.text)

            repeat(150) { Files.writeString(Path.of(project.basePath!!, "n%03d.txt".format(it)), "") }
            // Of the 150 files n000 to n149, only n100 to n149 start with "n1", so all 50 of those
            // must be offered and nothing else.
            assertEquals((100..149).map { "@n$it.txt" }, variants("Read @n1").map { it.lookupString }.sorted(), "every file matching the typed name is offered")
        }
    }
}
