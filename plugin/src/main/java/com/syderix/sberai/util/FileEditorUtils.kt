package com.syderix.sberai.util

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem

object FileEditorUtils {
    /** Opens the file at [path] in an editor tab of [project] and focuses it; a missing file is skipped. */
    fun openFileInEditor(path: String, project: Project) {
        val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(path) ?: return
        FileEditorManager.getInstance(project).openFile(file, true)
    }
}
