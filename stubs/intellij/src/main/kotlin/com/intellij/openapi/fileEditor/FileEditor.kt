// Stand-in for the IntelliJ Platform: editors of files, their providers and states.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent

interface FileEditor : UserDataHolder, Disposable {
    val component: JComponent
    val preferredFocusedComponent: JComponent?
    val name: String
    val file: VirtualFile?
    val isModified: Boolean
    val isValid: Boolean
    val currentLocation: FileEditorLocation? get() = null
    fun getState(level: FileEditorStateLevel): FileEditorState = FileEditorState.INSTANCE
    fun setState(state: FileEditorState) {}
    fun addPropertyChangeListener(listener: PropertyChangeListener) {}
    fun removePropertyChangeListener(listener: PropertyChangeListener) {}
}

interface TextEditor : FileEditor {
    val editor: Editor
}

interface FileEditorLocation

interface FileEditorState {
    fun canBeMergedWith(otherState: FileEditorState, level: FileEditorStateLevel): Boolean = false

    companion object {
        @JvmField val INSTANCE: FileEditorState = object : FileEditorState {}
    }
}

enum class FileEditorStateLevel { FULL, UNDO, NAVIGATION }

enum class FileEditorPolicy { NONE, HIDE_DEFAULT_EDITOR, PLACE_BEFORE_DEFAULT_EDITOR, PLACE_AFTER_DEFAULT_EDITOR, HIDE_OTHER_EDITORS }

interface FileEditorProvider {
    fun accept(project: Project, file: VirtualFile): Boolean
    fun createEditor(project: Project, file: VirtualFile): FileEditor
    fun getEditorTypeId(): String
    fun getPolicy(): FileEditorPolicy
    fun disposeEditor(editor: FileEditor) = com.intellij.openapi.util.Disposer.dispose(editor)
}
