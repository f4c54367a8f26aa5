package com.syderix.sberai.subagents.editor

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

/** Editor provider for TellaVan's subagent .md files, adding a subagent header on top of the markdown editor. */
class SubagentsMarkdownEditorProvider : FileEditorProvider, DumbAware {

    override fun accept(project: Project, file: VirtualFile): Boolean {
        // Invalid files are rejected before the path check, so only live .md files under a
        // /.tellavan/agents/ directory open with this editor.
        return file.isValid && file.isAgent()
    }

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        // Trying to get the default markdown provider.
        val markdownPreviewProvider =
            FileEditorProviderManager.getInstance()
                .getProvider(MD_EDITOR_PROVIDER_ID)?.createEditor(
                    project,
                    file
                )

        // Falling back to the plain text editor just in case it is not available for some reason.
        val textEditor =
            markdownPreviewProvider as? TextEditor ?: run {
                LOG.info(
                    "Unable to get $MD_EDITOR_PROVIDER_ID, falling back to simple text editor...",
                )
                TextEditorProvider.getInstance().createEditor(project, file) as TextEditor
            }

        // The header is attached later on the EDT, after createEditor has returned, so the editor
        // is briefly shown without it.
        ApplicationManager.getApplication().invokeLater {
            textEditor.editor.headerComponent =
                SubagentsMarkdownEditorHeader(project, file, textEditor)
        }

        return textEditor
    }

    override fun getEditorTypeId() = "tellavanSubagentsMarkdownEditor"

    override fun getPolicy(): FileEditorPolicy =
        try {
            // The field is read by reflection so this still works where FileEditorPolicy has no
            // HIDE_OTHER_EDITORS field. Any failure falls back to HIDE_DEFAULT_EDITOR.
            FileEditorPolicy::class.java
                .getField("HIDE_OTHER_EDITORS")
                .get(null) as FileEditorPolicy
        } catch (_: Exception) {
            FileEditorPolicy.HIDE_DEFAULT_EDITOR
        }

    companion object {
        private val LOG = Logger.getInstance(SubagentsMarkdownEditorProvider::class.java)
    }
}
