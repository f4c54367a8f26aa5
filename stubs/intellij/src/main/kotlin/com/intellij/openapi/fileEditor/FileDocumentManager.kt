// Stand-in for the IntelliJ Platform: one document per file, loaded on first use and saved back to the file.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.util.Collections
import java.util.WeakHashMap

open class FileDocumentManager {
    /**
     * Documents are held strongly and never dropped, whereas the platform keeps them weakly so
     * unmodified ones can be collected.
     */
    private val documents = Collections.synchronizedMap(HashMap<VirtualFile, Document>())
    private val files = Collections.synchronizedMap(WeakHashMap<Document, VirtualFile>())
    private val savedStamps = Collections.synchronizedMap(WeakHashMap<Document, Long>())

    fun getDocument(file: VirtualFile): Document? = synchronized(documents) {
        documents[file]?.let { return it }
        if (file.isDirectory || !file.isValid || file.fileType.isBinary && file.fileType.name != "UNKNOWN") return null
        val text = runCatching { VfsUtilCore.loadText(file) }.getOrNull() ?: return null
        DocumentImpl(text.replace("\r\n", "\n")).also {
            documents[file] = it
            files[it] = file
            savedStamps[it] = it.modificationStamp
        }
    }

    fun getCachedDocument(file: VirtualFile): Document? = documents[file]
    fun getFile(document: Document): VirtualFile? = files[document]
    fun isDocumentUnsaved(document: Document): Boolean = savedStamps[document]?.let { it != document.modificationStamp } ?: false
    fun isFileModified(file: VirtualFile): Boolean = documents[file]?.let(::isDocumentUnsaved) ?: false
    val unsavedDocuments: Array<Document> get() = synchronized(documents) { documents.values.filter(::isDocumentUnsaved).toTypedArray() }

    fun saveDocument(document: Document) {
        val file = files[document] ?: return
        if (!isDocumentUnsaved(document)) return
        // Writes the text with "\n" line ends; the platform writes back the line separator the
        // file was loaded with.
        file.setBinaryContent(document.text.toByteArray(file.charset))
        savedStamps[document] = document.modificationStamp
    }

    fun saveAllDocuments() = unsavedDocuments.forEach(::saveDocument)

    fun reloadFromDisk(document: Document) {
        val file = files[document] ?: return
        val text = runCatching { VfsUtilCore.loadText(file).replace("\r\n", "\n") }.getOrNull() ?: return
        if (text != document.text) document.setText(text)
        savedStamps[document] = document.modificationStamp
    }

    internal fun reloadFromDisk(file: VirtualFile) { documents[file]?.let(::reloadFromDisk) }

    companion object {
        private val instance = FileDocumentManager()
        @JvmStatic fun getInstance(): FileDocumentManager = instance
    }
}
