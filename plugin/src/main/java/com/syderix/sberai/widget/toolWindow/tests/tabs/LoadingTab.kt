/*
 * Shows a spinner while a test generation session starts in the background. The owner calls
 * advance repeatedly; each call checks the pending session and, once it is ready, swaps this tab
 * for a main tab, or on failure removes the tab and notifies the user.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs

import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.AnimatedIcon
import com.syderix.sberai.service.notification.NotificationsUtils
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.testgen.api.task.SessionInitException
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.toolWindow.tests.TestSuiteTabs
import com.syderix.sberai.widget.toolWindow.tests.TestgenStartedFrom
import org.apache.commons.lang3.exception.ExceptionUtils
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

class LoadingTab(
    override val element: TestableElement,
    origin: TestgenStartedFrom,
    private val owner: TestSuiteTabs,
) : JPanel(), Advanceable, WithElement {
    /**
     * Session start begins as soon as the tab is constructed, not on the first advance.
     */
    private val future = element.newSession(origin)

    init {
        add(JLabel(TellaVanBundle.message("giga.code.loading.tab.loading"), AnimatedIcon.Default(), SwingConstants.CENTER))
    }

    override fun advance() {
        try {
            // Non-blocking poll: get is called only after isDone, so it returns at once or throws
            // the session's failure.
            if (future.isDone) owner.replaceWithMainTab(this, future.get())
        } catch (t: Throwable) {
            owner.removeTab(this)
            logger.warn("Unable to start session!", t)
            val rootCause = ExceptionUtils.getRootCause(t)
            // A SessionInitException's own message is shown as is; any other failure shows the
            // root cause message, and a null message becomes an empty string below.
            val sessionInitException =
                if (rootCause is SessionInitException) rootCause.message else ExceptionUtils.getRootCauseMessage(t)
            NotificationsUtils.error(
                owner.project,
                TellaVanBundle.message("giga.code.loading.tab.error.notification.title"),
                TellaVanBundle.message("giga.code.loading.tab.error.notification.content", sessionInitException ?: "")
            )
        }
    }

    companion object {
        private val logger = Logger.getInstance(LoadingTab::class.java)
    }
}
