/*
 * Shows the files attached to a chat message as rounded chips and turns them into request context.
 * Attachments are tied to "@name" mentions in the given text document. A listener drops any file
 * whose mention disappears, and removing a file through its close icon strips its mentions from
 * the document. The codeFiles map is the record of attachments that fileCount and context read;
 * the chips are its visible side.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.grazie.utils.dropPrefix
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.JBUI
import com.syderix.sberai.service.chat.model.ChatRequest
import com.syderix.sberai.util.extention.getText
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.RoundedPanel
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.Document

class CodeFilesPanel(
    val project: Project,
    private val document: Document
) : JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)) {

    /**
     * Keyed by VirtualFile, so the same file cannot be attached twice; values are the chip
     * components to take off the panel.
     */
    private val codeFiles = ConcurrentHashMap<VirtualFile, JPanel>()

    val fileCount: Int
        get() = codeFiles.size

    /**
     * Built fresh on each read, reading each file's text at that moment; the display path is the
     * file path with the project base path dropped, or the whole path when the project has no base
     * path.
     */
    val context: List<ChatRequest.Message.Context>
        get() = codeFiles
            .keys
            .map { vf ->
                val basePath = project.basePath ?: ""
                ChatRequest.Message.Context(
                    vf.path,
                    "file",
                    dropPrefix(vf.path, basePath),
                    vf.getText(),
                    vf.name
                )
            }

    init {
        // Insertions, removals and attribute changes all rescan the whole document, so deleting an
        // "@name" by hand detaches that file.
        document.addDocumentListener(object : DocumentListener {
            // Drops attached files whose "@name" mention is no longer in the text
            private fun removeMissing(text: String) {
                for (vf in codeFiles.keys) {
                    // This is a plain substring test, so a mention of a longer name that begins
                    // with this file's name keeps the file attached.
                    if (!text.contains("@" + vf.name)) {
                        removeFile(vf)
                    }
                }
            }

            override fun insertUpdate(e: DocumentEvent?) {
                removeMissing(document.getText(0, document.length))
            }

            override fun removeUpdate(e: DocumentEvent?) {
                removeMissing(document.getText(0, document.length))
            }

            override fun changedUpdate(e: DocumentEvent?) {
                removeMissing(document.getText(0, document.length))
            }
        })
    }

    fun clear() {
        removeAll()
        repaint()
    }

    fun addFile(virtualFile: VirtualFile) {
        // Duplicates are ignored and at most 10 files are kept; further adds return without
        // effect.
        if (codeFiles.containsKey(virtualFile) || codeFiles.size >= 10)
            return
        val cancelLabel = JLabel(TellaVanIcons.close)

        val panel = JPanel(BorderLayout()).apply {
            add(JLabel("  ${virtualFile.name}  ").apply {
                font = font.deriveFont(12f)
            }, BorderLayout.CENTER)
            cancelLabel.preferredSize = Dimension(8, 8)
            add(
                JPanel(BorderLayout()).apply {
                    add(cancelLabel, BorderLayout.CENTER)
                    border = JBUI.Borders.empty(2, 8, 0, 2)
                    isOpaque = false
                },
                BorderLayout.EAST
            )
            isOpaque = false
        }


        val filePanel = RoundedPanel(
            panel,
            radius = 24
        )

        codeFiles[virtualFile] = filePanel
        // A click delivers both a press and a click, and each calls removeFile.
        cancelLabel.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                removeFile(virtualFile)
            }

            override fun mousePressed(e: MouseEvent?) {
                removeFile(virtualFile)
            }
        })
        add(filePanel)
    }

    fun removeFile(file: VirtualFile) {
        // The document edit is deferred to a later event-dispatch turn, while the chip and map
        // entry go right away below. By the time the edit fires the listener, this file is no
        // longer in codeFiles, so the listener does not remove it again.
        SwingUtilities.invokeLater {
            val text = document.getText(0, document.length)
            val s = StringBuilder(text)
            val removeCountBefore = s.length

            val seq = "@" + file.name
            // Deletes every occurrence; for example, "see @A.kt and @A.kt" with file A.kt shrinks
            // from 19 to 9 characters.
            while (true) {
                val indexOf: Int = s.indexOf(seq)
                if (indexOf < 0) break
                else {
                    s.delete(indexOf, indexOf + seq.length)
                }
            }
            // The document is rewritten only when something was deleted. A file removed because
            // its mention is already gone causes no further edit. The new text goes in before the
            // old is removed, so the listener never sees a text without the other files' mentions.
            if (s.length != removeCountBefore) {
                document.insertString(0, s.toString(), null)
                // After the insert, the document holds the new text followed by the old, so
                // removing from s.length to the end leaves only the new text.
                document.remove(s.length, document.length - s.length)
            }
        }

        // The chip is looked up before its map entry is dropped on the next line.
        remove(codeFiles[file])
        codeFiles.remove(file)
    }

}
