// Stand-in for the IntelliJ Platform: IDE actions the plug-in builds on.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger

open class CopyAction : AnAction() {
    /**
     * Does nothing here, while the platform's action copies the current selection to the
     * clipboard.
     */
    override fun actionPerformed(e: AnActionEvent) {}
}

open class SearchEverywhereAction : AnAction() {
    private val overrides = mutableMapOf<String, String>()

    fun addTextOverride(place: String, text: String) { overrides[place] = text }

    protected fun showInSearchEverywherePopup(tabId: String, event: AnActionEvent, useEditorSelection: Boolean, sendStatistics: Boolean) =
        Logger.getInstance(SearchEverywhereAction::class.java).info("Search Everywhere ($tabId) is not available in the stand-in")

    override fun actionPerformed(e: AnActionEvent) = showInSearchEverywherePopup("All", e, true, true)
}
