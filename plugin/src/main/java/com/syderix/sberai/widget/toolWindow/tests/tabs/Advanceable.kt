/*
 * Declares advance, through which the tabs here poll or push their session forward.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs

interface Advanceable {
    fun advance()
}
