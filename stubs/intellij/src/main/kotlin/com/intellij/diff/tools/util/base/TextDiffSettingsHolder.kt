// Stand-in for the IntelliJ Platform: settings of text diff viewers.
package com.intellij.diff.tools.util.base

class TextDiffSettingsHolder {
    class TextDiffSettings {
        var isIgnoreWhitespaces: Boolean = false
    }
}
