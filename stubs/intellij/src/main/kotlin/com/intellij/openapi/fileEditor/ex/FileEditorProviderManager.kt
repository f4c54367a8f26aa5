// Stand-in for the IntelliJ Platform: the file editor providers declared in plugin.xml.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.standin.Extensions

open class FileEditorProviderManager {
    private val providers: List<FileEditorProvider> get() = Extensions.of("com.intellij.fileEditorProvider")

    fun getProvider(editorTypeId: String): FileEditorProvider? = providers.firstOrNull { it.getEditorTypeId() == editorTypeId }

    fun getProviders(project: Project, file: VirtualFile): List<FileEditorProvider> = providers.filter { runCatching { it.accept(project, file) }.getOrDefault(false) }

    companion object {
        private val instance = FileEditorProviderManager()
        @JvmStatic fun getInstance(): FileEditorProviderManager = instance
    }
}
