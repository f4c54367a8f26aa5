// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.util

import javax.swing.Icon

interface Iconable {
    fun getIcon(flags: Int): Icon?

    companion object {
        const val ICON_FLAG_VISIBILITY = 0x0001
        const val ICON_FLAG_READ_STATUS = 0x0002
    }
}
