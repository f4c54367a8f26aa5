/*
 * Takes over the editor for rule markdown files and shows the IDE's markdown preview editor, or a
 * plain text editor when that is unavailable. The frontmatter header is placed above the text. The
 * editor is returned at once, and the header is attached later on the event queue.
 */
package com.syderix.sberai.rules.editor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

/** Цепляется к markdown preview IDEA и добавляет сверху блок с apply mode и rule mode */
class RulesMarkdownEditorProvider : FileEditorProvider, DumbAware {

    override fun accept(project: Project, file: VirtualFile): Boolean {
        return file.isValid && file.isRule()
    }

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        // A missing provider, or one whose editor is not a TextEditor, gives null here and
        // triggers the fallback; the fallback cast throws if the text editor provider returns
        // another type.
        val provider = FileEditorProviderManager.getInstance().getProvider("markdown-preview-editor")
        var textEditor = provider?.createEditor(project, file) as? TextEditor
        if (textEditor == null) {
            logger.info("Unable to get markdown-preview-editor, falling back to simple text editor...")
            textEditor = TextEditorProvider.getInstance().createEditor(project, file) as TextEditor
        }

        // Добавляем header component асинхронно
        ApplicationManager.getApplication().invokeLater {
            val header = RulesMarkdownEditorHeader(project, file, textEditor)
            textEditor.editor.headerComponent = header
        }
        return textEditor
    }

    override fun getEditorTypeId(): String = "tellavanRulesMarkdownEditor"

    override fun getPolicy(): FileEditorPolicy {
        return try {
            // Reads a static field named HIDE_OTHER_EDITORS by reflection and uses
            // HIDE_DEFAULT_EDITOR when the lookup or cast fails in any way.
            FileEditorPolicy::class.java.getField("HIDE_OTHER_EDITORS").get(null) as FileEditorPolicy
        } catch (e: Exception) {
            FileEditorPolicy.HIDE_DEFAULT_EDITOR
        }
    }

    companion object {
        private val logger = Logger.getInstance(RulesMarkdownEditorProvider::class.java)
    }
}

internal const val MD_EDITOR_PROVIDER_ID = "markdown-preview-editor"

fun VirtualFile.isMarkdown(): Boolean =
    extension == "md"

/**
 * Matches by substring, so proj/.tellavan/rules/style.md and nested files such as
 * proj/.tellavan/rules/sub/a.md qualify, while an uppercase .MD extension does not.
 */
fun VirtualFile.isRule(): Boolean =
    isMarkdown() && path.contains("/.tellavan/rules/")
