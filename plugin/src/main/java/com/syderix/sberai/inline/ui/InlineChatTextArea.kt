package com.syderix.sberai.inline.ui

import java.awt.Color
import java.awt.Graphics

import javax.swing.text.AttributeSet
import javax.swing.text.DocumentFilter
import javax.swing.text.PlainDocument

import kotlin.math.max

import org.jdesktop.swingx.JXTextArea

/**
 * Text area capped at MAX_CHARS that shows a hint while empty.
 */
open class InlineChatTextArea(rows: Int, columns: Int) : JXTextArea("") {

    companion object {
        const val MAX_CHARS = 1000
    }

    init {
        this.setRows(rows)
        this.setColumns(columns)
        document = object : PlainDocument() {
            init {
                documentFilter = object : DocumentFilter() {
                    // Null passes through. text is the area's current content less the removed span, so
                    // pasting 20 chars into 990 keeps the first 10, and a full area keeps nothing.
                    private fun limit(s: String?, removed: Int = 0): String? =
                        if (s == null) null else
                            // Сколько можно дописать, чтобы не превысить MAX_CHARS
                            if (text.length - removed + s.length > MAX_CHARS) s.substring(0, max(0, MAX_CHARS - text.length + removed))
                            else s

                    override fun insertString(fb: FilterBypass, offset: Int, string: String, attr: AttributeSet?) {
                        fb.insertString(offset, limit(string), attr)
                    }

                    override fun replace(fb: FilterBypass, offset: Int, length: Int, text: String?, attrs: AttributeSet?) {
                        fb.replace(offset, length, limit(text, length), attrs)
                    }
                }
            }
        }
    }

    /**
     * The hint is drawn after super, so the background does not cover it, and it only shows on empty
     * text.
     */
    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (text.isEmpty()) {
            g.color = Color.GRAY
            g.font = font
            g.drawString("Enter instructions...", 8, 20)
        }
    }

    /**
     * Offsets are clamped into 0..length, so out-of-range values return the first or last line
     * instead of throwing.
     */
    override fun getLineOfOffset(offset: Int): Int {
        val doc = document
        val newOffset = when {
            offset < 0 -> 0
            offset > doc.length -> doc.length
            else -> offset
        }
        return super.getLineOfOffset(newOffset)
    }

}
