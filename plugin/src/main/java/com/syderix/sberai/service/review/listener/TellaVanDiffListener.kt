/*
 * Hooks into each diff viewer the IDE creates. It first tags the viewed files with revision ids
 * taken from the request's VCS change. Then, for local change-list viewers only, it computes text
 * diff fragments between the two sides and records them in TellaVanDiffHolder on both documents.
 */
package com.syderix.sberai.service.review.listener

import com.intellij.diff.DiffContext
import com.intellij.diff.DiffExtension
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.util.side.OnesideTextDiffViewer
import com.intellij.diff.tools.util.side.TwosideTextDiffViewer
import com.intellij.diff.util.DiffUtil
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.actions.diff.ChangeDiffRequestProducer
import com.intellij.openapi.vcs.changes.actions.diff.lst.SimpleLocalChangeListDiffViewer
import com.syderix.sberai.util.Keys

class TellaVanDiffListener : DiffExtension() {

    /**
     * The holder keeps no fields of its own, so all recorded diff data lives on the documents
     * themselves.
     */
    private val diffHolder = TellaVanDiffHolder.getInstance()

    override fun onViewerCreated(viewer: FrameDiffTool.DiffViewer, context: DiffContext, request: DiffRequest) {
        putCommitIdData(viewer, request)

        if (viewer is SimpleLocalChangeListDiffViewer) {
            // The diff is computed right away from the documents' current text, with a new
            // indicator that nothing cancels; a null result is stored as an empty list.
            val diff = DiffUtil.createTextDiffProvider(
                viewer.project,
                viewer.request,
                viewer.textSettings,
                { viewer.rediff() },
                viewer
            ).compare(
                viewer.content1.document.text,
                viewer.content2.document.text,
                EmptyProgressIndicator()
            ) ?: emptyList()

            //Необходимо послать запрос на пересчет %)
            viewer.scheduleRediff()

            // Storing in both directions lets a lookup from either side find its counterpart; both
            // sides share one fragment list, whose first side is always content1.
            diffHolder.put(viewer.content1.document, viewer.content2.document, diff)
            diffHolder.put(viewer.content2.document, viewer.content1.document, diff)
        }
    }

    /**
     * For a two-sided viewer, the left file gets the before revision as COMMIT_ID and the after
     * revision as CHILD_COMMIT_ID, and the right file gets the after revision. A one-sided viewer
     * gets whichever revision exists for an added or deleted file.
     */
    private fun putCommitIdData(viewer: FrameDiffTool.DiffViewer, request: DiffRequest) {
        val change = request.getUserData(ChangeDiffRequestProducer.CHANGE_KEY)
        val beforeRevision = change?.beforeRevision
        val afterRevision = change?.afterRevision

        when (viewer) {
            is TwosideTextDiffViewer -> {
                // Nothing is tagged unless both revisions exist, so an added file shown two-sided
                // leaves both files untouched.
                if (change == null || beforeRevision == null || afterRevision == null) return
                viewer.getEditor1().virtualFile?.putUserData(
                    Keys.COMMIT_ID,
                    beforeRevision.revisionNumber.asString()
                )
                viewer.getEditor2().virtualFile?.putUserData(
                    Keys.COMMIT_ID,
                    afterRevision.revisionNumber.asString()
                )
                viewer.getEditor1().virtualFile?.putUserData(
                    Keys.CHILD_COMMIT_ID,
                    afterRevision.revisionNumber.asString()
                )
            }

            is OnesideTextDiffViewer -> {
                // Any other change type, or a request with no change, leaves the file untagged.
                if (change != null && change.type == Change.Type.NEW && afterRevision != null) {
                    viewer.editor.virtualFile?.putUserData(
                        Keys.COMMIT_ID,
                        afterRevision.revisionNumber.asString()
                    )
                } else if (change != null && change.type == Change.Type.DELETED && beforeRevision != null) {
                    viewer.editor.virtualFile?.putUserData(
                        Keys.COMMIT_ID,
                        beforeRevision.revisionNumber.asString()
                    )
                }
            }
        }
    }
}
