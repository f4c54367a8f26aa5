/*
 * Supplies the editor the IDE opens for SKILL.md files inside a .tellavan/skills directory. accept
 * filters the files, and createEditor builds the editor. It prefers the markdown preview editor
 * and falls back to the plain text editor, then attaches a SkillsMarkdownEditorHeader later on the
 * UI thread. getPolicy reads HIDE_OTHER_EDITORS by reflection and uses HIDE_DEFAULT_EDITOR if that
 * fails.
 */
package com.syderix.sberai.skills.editor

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

class SkillsMarkdownEditorProvider : FileEditorProvider, DumbAware {

    companion object {
        private val logger: Logger = Logger.getInstance(SkillsMarkdownEditorProvider::class.java)
    }

    override fun accept(project: Project, file: VirtualFile): Boolean {
        // The name match is exact and case-sensitive, so "skill.md" is rejected.
        if (!file.isValid || file.isDirectory || file.name != "SKILL.md") return false
        val path = file.path
        // This is a plain substring test on a forward-slash path, so
        // /home/u/.tellavan/skills/a/b/SKILL.md matches at any depth.
        return path.contains("/.tellavan/skills/")
    }

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        val markdownProvider = FileEditorProviderManager.getInstance()
            .getProvider("markdown-preview-editor")

        val baseEditor = if (markdownProvider != null) {
            // as? turns a non-TextEditor result into null, which leads to the same fallback as a
            // missing provider.
            markdownProvider.createEditor(project, file) as? TextEditor
        } else {
            null
        }

        val textEditor = if (baseEditor != null) {
            baseEditor
        } else {
            logger.info("Unable to get markdown-preview-editor, falling back to simple text editor...")
            TextEditorProvider.getInstance().createEditor(project, file) as TextEditor
        }

        // The header is set after createEditor returns, on a later event-dispatch-thread pass,
        // once the editor already exists.
        ApplicationManager.getApplication().invokeLater {
            textEditor.editor.headerComponent = SkillsMarkdownEditorHeader(project, file, textEditor)
        }

        return textEditor
    }

    override fun getEditorTypeId(): String = "tellavanSkillsMarkdownEditor"

    override fun getPolicy(): FileEditorPolicy {
        // HIDE_OTHER_EDITORS is looked up reflectively; fall back when it cannot be read
        return try {
            val field = FileEditorPolicy::class.java.getField("HIDE_OTHER_EDITORS")
            // The field is static, so it is read with a null receiver.
            field.get(null) as FileEditorPolicy
        } catch (_: Exception) {
            FileEditorPolicy.HIDE_DEFAULT_EDITOR
        }
    }
}
