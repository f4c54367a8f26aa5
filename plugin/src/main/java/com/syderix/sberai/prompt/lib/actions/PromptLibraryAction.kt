/*
 * Menu action that opens the prompt library for the event's project, passing null when there is no
 * project or it has been disposed.
 */
package com.syderix.sberai.prompt.lib.actions

import com.intellij.openapi.project.Project
import com.syderix.sberai.TellaVanAction
import com.syderix.sberai.action.DumbAwareAction
import com.syderix.sberai.prompt.lib.utils.PromptLibraryUtils
import com.syderix.sberai.widget.TellaVanBundle

class PromptLibraryAction : DumbAwareAction(
    text = TellaVanBundle.lazy("giga.code.prompt.library.open"),
    actionPerformed = { PromptLibraryUtils.showLibrary(it.project?.takeUnless(Project::isDisposed)) },
), TellaVanAction
