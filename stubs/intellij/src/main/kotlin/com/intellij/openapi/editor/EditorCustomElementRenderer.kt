// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics
import java.awt.Rectangle

interface EditorCustomElementRenderer {
    fun calcWidthInPixels(inlay: Inlay<*>): Int
    fun calcHeightInPixels(inlay: Inlay<*>): Int = inlay.editor.lineHeight
    fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {}
    fun calcGutterIconRenderer(inlay: Inlay<*>): GutterIconRenderer? = null
}
