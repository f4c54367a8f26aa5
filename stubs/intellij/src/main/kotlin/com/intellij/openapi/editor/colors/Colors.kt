// Stand-in for the IntelliJ Platform: colour schemes are plain Swing look-and-feel colours and fonts.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.util.messages.Topic
import java.awt.Color
import java.awt.Font
import javax.swing.UIManager

class ColorKey private constructor(val externalName: String, val defaultColor: Color?) {
    companion object {
        @JvmStatic @JvmOverloads
        fun createColorKey(externalName: String, defaultColor: Color? = null) = ColorKey(externalName, defaultColor)
    }
}

class TextAttributesKey private constructor(val externalName: String, val defaultAttributes: TextAttributes) {
    override fun toString() = externalName

    companion object {
        @JvmStatic @JvmOverloads
        fun createTextAttributesKey(externalName: String, fallback: TextAttributesKey? = null): TextAttributesKey =
            TextAttributesKey(externalName, fallback?.defaultAttributes?.clone() ?: TextAttributes())

        @JvmStatic
        fun createTextAttributesKey(externalName: String, defaultAttributes: TextAttributes): TextAttributesKey =
            TextAttributesKey(externalName, defaultAttributes)
    }
}

object EditorColors {
    @JvmField val CARET_ROW_COLOR = ColorKey.createColorKey("CARET_ROW_COLOR")
}

enum class EditorFontType { PLAIN, BOLD, ITALIC, BOLD_ITALIC }

open class EditorColorsScheme {
    var editorFontSize: Int = UIManager.getFont("TextArea.font")?.size ?: 13
    var editorFontName: String = Font.MONOSPACED
    var lineSpacing: Float = 1.2f
    val defaultBackground: Color get() = UIManager.getColor("TextArea.background") ?: Color.WHITE
    val defaultForeground: Color get() = UIManager.getColor("TextArea.foreground") ?: Color.BLACK
    private val attributes = HashMap<String, TextAttributes>()

    fun getFont(key: EditorFontType?): Font = Font(editorFontName, (key ?: EditorFontType.PLAIN).ordinal, editorFontSize)
    /**
     * This stub returns only the key's default colour, so CARET_ROW_COLOR gives null. IntelliJ
     * looks the colour up in the scheme.
     */
    fun getColor(key: ColorKey?): Color? = key?.defaultColor
    fun getAttributes(key: TextAttributesKey?): TextAttributes? = key?.let { attributes[it.externalName] ?: it.defaultAttributes }
    fun setAttributes(key: TextAttributesKey, attrs: TextAttributes?) { if (attrs == null) attributes.remove(key.externalName) else attributes[key.externalName] = attrs }
    open fun clone(): EditorColorsScheme = EditorColorsScheme().also {
        it.editorFontSize = editorFontSize; it.editorFontName = editorFontName; it.lineSpacing = lineSpacing; it.attributes.putAll(attributes)
    }
}

fun interface EditorColorsListener {
    fun globalSchemeChange(scheme: EditorColorsScheme?)
}

open class EditorColorsManager {
    val globalScheme: EditorColorsScheme = EditorColorsScheme()

    companion object {
        @JvmField val TOPIC: Topic<EditorColorsListener> = Topic("EditorColorsListener", EditorColorsListener::class.java)
        private val instance = EditorColorsManager()
        @JvmStatic fun getInstance(): EditorColorsManager = instance
    }
}
