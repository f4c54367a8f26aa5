// Stand-in for the IntelliJ Platform: the side-by-side viewer of a local change.
package com.intellij.openapi.vcs.changes.actions.diff.lst

import com.intellij.diff.DiffContext
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.util.side.TwosideTextDiffViewer

open class SimpleLocalChangeListDiffViewer(context: DiffContext, request: DiffRequest) : TwosideTextDiffViewer(context, request)
