package com.syderix.sberai.widget.toolWindow.agent

import com.intellij.ide.ui.laf.darcula.DarculaUIUtil
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import com.intellij.util.IconUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Color
import javax.swing.Icon

/**
 * Theme-dependent colours are getters, so each read follows the current look and feel. Initialised
 * vals are built once, and each JBColor still picks light or dark when painted.
 */
object UIUtils {
    // Цвета из Darcula
    val panelBackground: Color get() = UIUtil.getPanelBackground()
    val labelForeground: Color get() = UIUtil.getLabelForeground()
    val labelInfoForeground: Color get() = UIUtil.getContextHelpForeground()

    // Editor / tool output background — same as IDE editor
    val editorBackground: Color
        get() = EditorColorsManager.getInstance().globalScheme.defaultBackground

    // Рамка сообщения пользователя
    val userMessageBorder: Color
        get() = if (JBColor.isBright()) DarculaUIUtil.getOutlineColor(false, false) else Color(0x4B4C4F)

    // Фон сообщения пользователя
    val userMessageBackground: Color
        get() = if (JBColor.isBright()) {
            ColorUtil.brighter(UIUtil.getPanelBackground(), 1)
        } else {
            // Reads textInputBackground declared below; as both are getters, declaration order
            // does not matter.
            ColorUtil.darker(textInputBackground, 1)
        }

//    Input area background — ComboBox.nonEditableBackground
//     Light: theme color (fallback #FCFCFC), Dark: #3C3E40
    val textInputBackground: Color
        get() = if (JBColor.isBright()) {
            // Fallback chain: theme key, then the Darcula key, then a fixed light/dark pair.
            JBColor.namedColor(
                "ComboBox.nonEditableBackground",
                JBColor.namedColor("ComboBox.darcula.nonEditableBackground", JBColor(0xFCFCFC, 0x3C3F41))
            )
        } else {
            Color(0x3C3E40) // #3C3E40 - только для тёмной
        }

    // Фон всплывающих элементов
    val popupBackground: Color get() = ColorUtil.brighter(textInputBackground, 1)

//    Тонкий бордер полей ввода
    val textInputBorderColor: Color get() = DarculaUIUtil.getOutlineColor(true, false)

    // Фон выпадающих списков
    val dropdownBackground: Color
        get() = if (JBColor.isBright()) {
            JBUI.CurrentTheme.List.background(true, false)
        } else {
            textInputBorderColor
        }

    // Фон кнопок — тот же что input background
    val buttonBackground: Color get() = textInputBackground

    // Бордеры, разделители
    val borderColor: Color get() = JBColor.border()

    // Серый для вспомогательного текста (Arrow.foreground)
    val grayTextColor: Color get() = JBUI.CurrentTheme.Arrow.foregroundColor(true)

    // Градиент фирменного цвета
    val brandGradientStart: Color = JBColor(0x6058D7, 0x6058D7)
    /**
     * Both ends use the same value in light and dark themes.
     */
    val brandGradientEnd: Color = JBColor(0xFF5ED6, 0xFF5ED6)

    // Цвет трека скроллбара (подложка для thumb)
    val trackColor: Color = JBColor(
        Color(0, 0, 0, 0x1A),
        Color(255, 255, 255, 0x14)
    )

    // Цвет выделения (selection)
    val selectionBackground: Color
        get() = JBColor.namedColor("Button.default.startBackground", JBColor.namedColor(
            "Button.default.focusedBackground", JBColor(0x3574F0, 0x3574F0)))

    /**
     * Pairs with selectionBackground, both taken from the default-button theme keys.
     */
    val selectionForeground: Color
        get() = JBColor.namedColor("Button.default.foreground", JBColor(0xFFFFFF, 0xFFFFFF))

    // Цвет ошибки
    val errorColor: Color get() = UIUtil.getErrorForeground()

    val successColor: JBColor = JBColor(0x0A7700, 0x629755)

    /**
     * Darkens on light themes and brightens on dark ones, so hover always moves away from the
     * panel colour.
     */
    val listHoverBackground: Color get() = if (JBColor.isBright()) {
        ColorUtil.darker(panelBackground, 1)
    } else {
        ColorUtil.brighter(panelBackground, 1)
    }

    // Hover-highlight in lists / dropdown options
    val cardHoverBackground: Color
        get() = if (JBColor.isBright()) {
            JBUI.CurrentTheme.List.Hover.background(true)
        } else {
            Color(0x4D4F51) // #4D4F51 for dark
        }

    // Tool group header background
    // Light: same as input, Dark: editor background
    val toolHeaderBackground: Color
        get() = if (JBColor.isBright()) {
            // Same value as textInputBackground, read on every access.
            UIUtils.textInputBackground
        } else {
            EditorColorsManager.getInstance().globalScheme.defaultBackground
        }

    // Tool group card border
    val toolBorderColor: Color
        get() = if (JBColor.isBright()) {
            DarculaUIUtil.getOutlineColor(false, false)
        } else {
            JBUI.CurrentTheme.CustomFrameDecorations.separatorForeground()
        }

    // Scale icon to SMALL font size
    fun scaleIconSmall(icon: Icon): Icon = IconUtil.scaleByFont(icon, null, UIUtil.getFontSize(UIUtil.FontSize.SMALL))

    // Scale icon to MINI font size
    fun scaleIconMini(icon: Icon): Icon = IconUtil.scaleByFont(icon, null, UIUtil.getFontSize(UIUtil.FontSize.MINI))
}
