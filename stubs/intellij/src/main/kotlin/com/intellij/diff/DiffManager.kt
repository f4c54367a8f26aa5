// Stand-in for the IntelliJ Platform: shows diffs in a plain window (logged when headless).
package com.intellij.diff

import com.intellij.diff.impl.DiffRequestPanelImpl
import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.ui.WindowWrapper
import java.awt.GraphicsEnvironment
import java.awt.Window
import javax.swing.JFrame
import javax.swing.WindowConstants

class DiffManager {
    fun showDiff(project: Project?, request: DiffRequest) = showDiff(project, request, DiffDialogHints.DEFAULT)

    fun showDiff(project: Project?, request: DiffRequest, hints: DiffDialogHints) {
        if (GraphicsEnvironment.isHeadless()) {
            Logger.getInstance(DiffManager::class.java).info("Diff: ${request.title}")
            return
        }
        val panel = DiffRequestPanelImpl()
        val frame = JFrame(request.title ?: "Diff")
        frame.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        frame.addWindowListener(object : java.awt.event.WindowAdapter() {
            override fun windowClosed(e: java.awt.event.WindowEvent) = panel.setRequest(null)
        })
        panel.setRequest(request)
        frame.contentPane = panel.component
        frame.setSize(1000, 700)
        frame.setLocationRelativeTo(hints.parent)
        val wrapper = object : WindowWrapper {
            override val component get() = panel.component
            override val window get() = frame
            override fun show() { frame.isVisible = true }
            override fun close() = frame.dispose()
        }
        wrapper.show()
        hints.windowConsumer?.invoke(wrapper)
    }

    /** The stand-in shows the requests of a chain one window each. */
    fun showDiff(project: Project?, chain: com.intellij.diff.chains.DiffRequestChain, hints: DiffDialogHints) =
        chain.requests.filterIsInstance<com.intellij.diff.chains.SimpleDiffRequestChain.DiffRequestProducerWrapper>()
            .forEach { showDiff(project, it.request, hints) }

    /**
     * Here the project and window arguments are ignored, while the platform's panel uses both.
     */
    fun createRequestPanel(project: Project?, parent: Disposable, window: Window?): DiffRequestPanel =
        DiffRequestPanelImpl().also { p -> Disposer.register(parent, Disposable { p.setRequest(null) }) }

    companion object {
        /**
         * Each call makes a new DiffManager, whereas the platform returns one application-wide
         * service.
         */
        @JvmStatic fun getInstance(): DiffManager = DiffManager()
    }
}
