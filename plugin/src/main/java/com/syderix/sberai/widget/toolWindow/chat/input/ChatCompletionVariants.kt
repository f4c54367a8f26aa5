/*
 * Fills an IntelliJ completion result with the chat input's three kinds of suggestions: skills
 * after "/", project files after "@" and library prompts after "#". Each lookup string starts with
 * its ChatMetaKeys key. Skill and prompt suggestions are matched against the given prefix, while
 * file suggestions use the result's own matcher. All three share one renderer that shows the
 * lookup string with a side text. Choosing a file or a prompt runs an insert handler that edits
 * the input document and sends a telemetry event tied to the message id.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupElementRenderer
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import com.syderix.sberai.prompt.lib.KnownPromptGroups
import com.syderix.sberai.prompt.lib.service.PromptLibrarySettings
import com.syderix.sberai.service.logging.model.telemetry.ChatMessageIdEventPayload
import com.syderix.sberai.service.logging.send
import com.syderix.sberai.skills.service.SkillsService
import java.util.UUID

/**
 * Caps both the number of matching names collected from the index and the number of files finally
 * offered.
 */
private const val MAX_FILE_VARIANTS = 100

/**
 * typeText receives the lookup object, but the callers ignore it and use the skill or file they
 * close over.
 */
private fun renderer(typeText: (Any) -> String?) = object : LookupElementRenderer<LookupElement>() {
    override fun renderElement(element: LookupElement, presentation: LookupElementPresentation) {
        presentation.itemText = element.lookupString
        presentation.typeText = typeText(element.`object`)
    }
}

/** "/name" of every user-invocable skill; the description is shown beside it. */
internal fun skillVariants(prefix: String, project: Project, result: CompletionResultSet) {
    // Skills not marked userInvocable are never offered.
    SkillsService.getInstance(project).getAllSkills().filter { it.userInvocable }.forEach { skill ->
        result.withPrefixMatcher(prefix).addElement(
            LookupElementBuilder.create(skill, "${ChatMetaKeys.COMMANDS.key}${skill.name}").withRenderer(renderer { skill.description })
        )
    }
}

/**
 * "@name" of the project's files not yet in the context, open files first. Choosing one erases the
 * typed "@..." and mentions the file, which adds it to the context.
 */
internal fun filesVariants(
    project: Project,
    result: CompletionResultSet,
    messageId: UUID,
    fileMentionManager: ChatFileMentionManager,
    contextFileManager: ChatContextFileManager,
) {
    // Only entries backed by a VirtualFile can exclude a file; web pages and the codebase entry
    // never do.
    val inContext = contextFileManager.contextFiles.mapNotNull { (it as? ContextFile.WithVirtualFile)?.file }.toSet()
    val scope = GlobalSearchScope.projectScope(project)
    val names = mutableListOf<String>()
    // A name matches when "@" plus the name fits the typed prefix; the processor returns false
    // once 100 names are gathered, which ends the index walk.
    FilenameIndex.processAllFileNames({
        if (result.prefixMatcher.prefixMatches("${ChatMetaKeys.FILES.key}$it")) names.add(it)
        names.size < MAX_FILE_VARIANTS
    }, scope, null)
    // Open files come first and are not prefix-checked here; distinct drops an open file found
    // again by name, and take keeps at most 100.
    val files = (FileEditorManager.getInstance(project).openFiles.asSequence() +
            names.asSequence().flatMap { FilenameIndex.getVirtualFilesByName(it, scope) })
        .filter { !it.isDirectory && it !in inContext }.distinct().take(MAX_FILE_VARIANTS)
    // The side text is the path relative to the project base, or the full path when there is no
    // base or the file lies outside it.
    files.forEach { file: VirtualFile ->
        result.addElement(
            LookupElementBuilder.create(file, "${ChatMetaKeys.FILES.key}${file.name}")
                .withRenderer(renderer { project.basePath?.let { file.path.removePrefix("$it/") } ?: file.path })
                .withInsertHandler { context, _ ->
                    context.document.deleteString(context.startOffset, context.tailOffset)
                    // The typed "@..." was deleted just before, so the "@name " that
                    // addFileMention writes at the caret takes its place and the file joins the
                    // context.
                    fileMentionManager.addFileMention(file)
                    // The event carries the id of the message still being written, taken from the
                    // draft id.
                    send("chat_window.message.attach_file", ChatMessageIdEventPayload(messageId.toString()))
                }
        )
    }
}

/** "#name" of the chat prompts of the prompt library; choosing one puts the prompt's text in the input. */
internal fun promptVariants(prefix: String, result: CompletionResultSet, messageId: UUID) {
    // A missing chat-actions group yields no prompts rather than an error.
    val prompts = service<PromptLibrarySettings>().groups[KnownPromptGroups.CHAT_ACTIONS.uid]?.prompts.orEmpty()
    // Only prompts flagged showInMenu are offered.
    prompts.filter { it.showInMenu }.forEach { prompt ->
        result.withPrefixMatcher(prefix).addElement(
            LookupElementBuilder.create(prompt, "${ChatMetaKeys.PROMPTS.key}${prompt.name}")
                .withInsertHandler { context, _ ->
                    context.document.replaceString(context.startOffset, context.tailOffset, prompt.text)
                    // By this point the typed "#name" has been swapped for the prompt's full text;
                    // the event names the draft message.
                    send("chat_window.message.context_menu.custom_prompt.select", ChatMessageIdEventPayload(messageId.toString()))
                }
        )
    }
}
