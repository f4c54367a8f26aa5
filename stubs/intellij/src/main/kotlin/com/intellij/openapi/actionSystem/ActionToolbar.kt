// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.actionSystem

import java.awt.Dimension

interface ActionToolbar {
    companion object {
        /**
         * Unscaled, unlike the platform's HiDPI-scaled size.
         */
        val DEFAULT_MINIMUM_BUTTON_SIZE: Dimension = Dimension(22, 22)
    }
}

interface ActionButtonComponent {
    companion object {
        const val NORMAL = 0
        const val POPPED = 1
        const val PUSHED = -1
    }
}
