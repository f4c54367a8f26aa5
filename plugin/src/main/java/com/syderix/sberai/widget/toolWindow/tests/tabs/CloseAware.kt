/*
 * Lets a tab run its own handling through closing when it is closed.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs

interface CloseAware {
    fun closing()
}
