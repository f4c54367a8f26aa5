/*
 * Reads the focused text editor of a project and turns it into data: the editor, its file, the
 * file's language, and a code snippet taken from the selection or the full text. It also stamps
 * each file with the time its focus last changed, stored as user data on the file, and uses those
 * stamps to rank the other open files.
 */
package com.syderix.sberai.util.openapi

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.syderix.sberai.service.chat.model.CodeSnippet
import com.syderix.sberai.util.Language
import java.time.Instant

object EditorUtils {
	fun getSelectedEditor(project: Project): Editor? {
		return FileEditorManager.getInstance(project)?.selectedTextEditor
	}

	fun getSelectedFile(project: Project): VirtualFile? {
		val doc = getSelectedEditor(project)?.document
		return doc?.let { FileDocumentManager.getInstance().getFile(it) }
	}

	fun getSelectedEditorLanguage(project: Project): Language? {
		return getSelectedFile(project)?.let { Language.fromVirtualFile(it) }
	}

	/**
	 * Returns null when no text editor is selected or its document has no file. Otherwise the
	 * snippet holds the selection, or the whole document when nothing is selected or wholeText is
	 * true.
	 */
	fun getSnippet(project: Project, wholeText: Boolean = false): CodeSnippet? {
		val editor = getSelectedEditor(project)
		if (editor == null) {
			return null
		}

		val selectionModel = editor.selectionModel
		val selectedText = selectionModel.selectedText
		val wholeFile = selectedText.isNullOrEmpty() || wholeText
		val document = editor.document
		// Line numbers are zero-based and always come from the selection offsets, even when the
		// whole text is sent.
		val startLine = document.getLineNumber(selectionModel.selectionStart)
		val endLine = document.getLineNumber(selectionModel.selectionEnd)
		val file = FileDocumentManager.getInstance().getFile(document)
		if (file == null) {
			return null
		}

		if (!wholeFile && selectedText.isNullOrEmpty()) {
			return null
		}

		return CodeSnippet(
			file.path,
			startLine,
			endLine,
			if (wholeFile) document.text else (selectedText ?: ""),
			wholeFile
		)
	}

	/**
	 * Files that were never stamped give null and sort after the stamped ones. For example, with
	 * seven other open files that all have stamps, the five newest are kept.
	 */
	fun getOpenFiles(project: Project, focused: VirtualFile): List<VirtualFile> {
		return FileEditorManager.getInstance(project).openFiles
			.filter { it.path != focused.path }
			.sortedByDescending(FOCUS_CHANGED::get)
			.take(MAX_OPEN_TABS)
	}

	fun focusGained(file: VirtualFile) {
		touch(file)
	}

	fun focusLost(file: VirtualFile) {
		touch(file)
	}

	private fun touch(file: VirtualFile) {
		FOCUS_CHANGED[file] = Instant.now()
	}

	private val FOCUS_CHANGED = Key.create<Instant>("focus-changed")

	private const val MAX_OPEN_TABS = 5
}
