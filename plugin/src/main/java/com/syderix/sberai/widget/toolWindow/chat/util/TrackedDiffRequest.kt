/*
 * Wraps a two-sided diff request so that a DiffTelemetryTracker watches the left document only
 * while a viewer has the request assigned. onAssigned creates and attaches the tracker on
 * assignment and detaches and drops it on removal. withSuppressedTracking switches the tracker's
 * recording off around a block, and does nothing before assignment.
 */
package com.syderix.sberai.widget.toolWindow.chat.util

import com.intellij.diff.contents.DiffContent
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.project.Project

/**
 * DiffRequest, который подключает [DiffTelemetryTracker] к документу левой стороны
 * после назначения запроса просмотрщику и отключает его, когда запрос снимается.
 */
internal class TrackedDiffRequest(
    private val project: Project,
    title: String?,
    leftContent: DiffContent,
    rightContent: DiffContent,
    leftTitle: String?,
    rightTitle: String?,
) : SimpleDiffRequest(title, leftContent, rightContent, leftTitle, rightTitle) {

    private var tracker: DiffTelemetryTracker? = null

    /**
     * Приостанавливает запись телеметрии на время выполнения [block].
     */
    fun withSuppressedTracking(block: () -> Unit) {
        tracker?.suppressRecording = true
        // The finally block turns recording back on even if the block throws.
        try {
            block()
        } finally {
            tracker?.suppressRecording = false
        }
    }

    override fun onAssigned(isAssigned: Boolean) {
        super.onAssigned(isAssigned)
        // The null check stops a repeated assignment from attaching a second tracker. If the left
        // side is not a DocumentContent, no tracker is created.
        if (isAssigned && tracker == null) {
            val document = (contents.getOrNull(0) as? DocumentContent)?.document ?: return
            tracker = DiffTelemetryTracker(project, document).also { it.attach() }
        } else if (!isAssigned) {
            tracker?.detach()
            tracker = null
        }
    }
}
