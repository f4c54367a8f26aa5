// Stand-in for the IntelliJ Platform: display settings of an editor.
package com.intellij.openapi.editor

/**
 * Fields with fixed defaults here, while IntelliJ's EditorSettings is an interface.
 */
class EditorSettings {
    var isLineNumbersShown = true
    var isWhitespacesShown = false
    var isLineMarkerAreaShown = true
    var isIndentGuidesShown = true
    var isFoldingOutlineShown = true
    var isDndEnabled = true
    var isRightMarginShown = true
    var isShowIntentionBulb = true
    var isUseSoftWraps = false
    var isRefrainFromScrolling = false
    var isAdditionalPageAtBottom = false
    var isCaretRowShown = true
    var isAnimatedScrolling = true
    var isVirtualSpace = false
    var isAutoCodeFoldingEnabled = true
    var additionalColumnsCount = 3
    var additionalLinesCount = 5
}
