/*
 * Placeholder tab that requests a new session for its element as soon as it is built and shows an
 * animated loading label in the meantime. Each advance call polls the session future. Once the
 * future is done, the owning TestSuiteTabs swaps this tab for a main tab built from the session.
 * If getting the result or swapping throws, the tab is removed, the failure is logged and the user
 * gets an error notification.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs

import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.AnimatedIcon
import com.syderix.sberai.service.notification.NotificationsUtils
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.testgen.api.task.SessionInitException
import com.syderix.sberai.widget.toolWindow.tests.TestSuiteTabs
import com.syderix.sberai.widget.toolWindow.tests.TestgenStartedFrom
import org.apache.commons.lang3.exception.ExceptionUtils
import java.util.concurrent.CompletableFuture
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

class LoadingTab(
    override val element: TestableElement,
    origin: TestgenStartedFrom,
    private val owner: TestSuiteTabs,
) : JPanel(), Advanceable, WithElement {

    /**
     * Started during construction and never blocked on: advance only reads it once isDone is true,
     * so get() returns at once or throws.
     */
    private val future: CompletableFuture<out AbstractSession> = element.newSession(origin)

    override fun advance() {
        try {
            if (future.isDone) {
                owner.replaceWithMainTab(this, future.get())
            }
        } catch (cause: Throwable) {
            owner.removeTab(this)
            logger.warn("Unable to start session!", cause)
            val rootCause = ExceptionUtils.getRootCause(cause)
            // A SessionInitException carries a message meant for the user and is shown as is. Any
            // other failure, such as an ExecutionException wrapping an IOException, falls back to
            // the root cause's class name plus message.
            val rootMessage = if (rootCause is SessionInitException) {
                rootCause.message
            } else {
                ExceptionUtils.getRootCauseMessage(cause)
            }
            NotificationsUtils.error(owner.project, "Loading failed", "Unable to start test generation session: $rootMessage")
        }
    }

    init {
        add(JLabel("Loading...", AnimatedIcon.Default(), SwingConstants.CENTER))
    }

    companion object {
        private val logger: Logger = Logger.getInstance(LoadingTab::class.java)
    }
}
