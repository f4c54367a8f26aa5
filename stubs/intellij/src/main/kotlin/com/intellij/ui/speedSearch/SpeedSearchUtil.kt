// Stand-in for the IntelliJ Platform.
package com.intellij.ui.speedSearch

import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes

object SpeedSearchUtil {
    /** Appends [text]; matched fragments are not highlighted here. */
    @JvmStatic fun appendColoredFragmentForMatcher(text: String, component: SimpleColoredComponent, attributes: SimpleTextAttributes, matcher: Any?, selectedBg: java.awt.Color?, selected: Boolean) =
        component.append(text, attributes)
}
