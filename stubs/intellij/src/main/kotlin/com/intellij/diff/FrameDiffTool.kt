// Stand-in for the IntelliJ Platform: diff tools that show a request in a frame, and the extension told of new viewers.
package com.intellij.diff

import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.Disposable
import javax.swing.JComponent

interface FrameDiffTool {
    interface DiffViewer : Disposable {
        val component: JComponent
    }
}

abstract class DiffExtension {
    abstract fun onViewerCreated(viewer: FrameDiffTool.DiffViewer, context: DiffContext, request: DiffRequest)
}
