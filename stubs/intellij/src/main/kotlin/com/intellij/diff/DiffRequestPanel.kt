// Stand-in for the IntelliJ Platform: a panel that shows a diff request.
package com.intellij.diff

import com.intellij.diff.requests.DiffRequest
import javax.swing.JComponent

interface DiffRequestPanel {
    val component: JComponent
    fun setRequest(request: DiffRequest?)
}

class DiffDialogHints(val windowMode: Any?, val parent: java.awt.Component?, val windowConsumer: ((com.intellij.openapi.ui.WindowWrapper) -> Unit)?) {
    companion object {
        @JvmField val DEFAULT = DiffDialogHints(null, null, null)
    }
}
