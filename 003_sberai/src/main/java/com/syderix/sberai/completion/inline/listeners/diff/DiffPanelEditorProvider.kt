/*
 * Opens an in-memory virtual file whose name ends in "diff" as a side-by-side diff panel in place
 * of the normal text editor. createEditor looks up the file's DiffContentEntity in
 * DiffContentManager, turns its two texts into diff contents typed by the original file, wraps
 * them in a SimpleDiffRequest and hosts that in a DiffRequestPanel. The panel's lifetime hangs on
 * a Disposable registered under the returned DiffPanelEditor, so disposing the editor also
 * releases the panel.
 */
package com.syderix.sberai.completion.inline.listeners.diff

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.DiffRequestPanel
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile

class DiffPanelEditorProvider : FileEditorProvider, DumbAware {
    /**
     * Any LightVirtualFile qualifies when its name merely ends with "diff", so both "a.diff" and
     * "mydiff" match.
     */
    override fun accept(project: Project, file: VirtualFile): Boolean {
        // Проверка, что это именно наш файл редактора diff
        return file is LightVirtualFile && file.name.endsWith("diff")
    }


    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        // Получаем контент для diff
        val entity = DiffContentManager.getContentForFile(file) ?: DiffContentManager.DiffContentEntity()
        val contentFactory = com.intellij.diff.DiffContentFactory.getInstance()

        // Создаем контенты для левой и правой части diff
        val content1 = contentFactory.create(entity.content1, entity.originalFile?.fileType)
        val content2 = contentFactory.create(entity.content2, entity.originalFile?.fileType)

        // Создаем DiffRequest для представления различий
        val diffRequest = SimpleDiffRequest("Diff", content1, content2, "Original", "Changed")
        // The panel is created before the editor exists, so it gets its own parent Disposable that
        // is attached to the editor further down.
        val panelDisposable = Disposer.newDisposable("diffPanelEditor")
        val diffPanel: DiffRequestPanel =
            DiffManager.getInstance().createRequestPanel(project, panelDisposable, null)

        // Создаем UI компонент для diff
        diffPanel.setRequest(diffRequest)
        val myComponent = diffPanel.component

        // Возвращаем наш кастомный FileEditor
        val editor = DiffPanelEditor(project, myComponent, file, diffPanel, diffRequest, entity, entity.showRegenerateAndPrompt)
        // Registering after construction makes disposal of the editor cascade to the panel and its
        // request.
        Disposer.register(editor, panelDisposable)
        return editor
    }

    /**
     * For accepted files the platform's default text editor is hidden and only this editor is
     * shown.
     */
    override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR

    override fun getEditorTypeId(): String = "diffPanelEditor" // Уникальный ID редактора
}
