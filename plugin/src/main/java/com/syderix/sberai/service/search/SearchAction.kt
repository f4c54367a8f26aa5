/*
 * Search Everywhere action that opens the popup directly on the TellaVan tab, with its own
 * template text and description.
 */
package com.syderix.sberai.service.search

import com.intellij.ide.actions.SearchEverywhereAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.syderix.sberai.service.search.contributor.TellaVanSearchContributor

class SearchAction : SearchEverywhereAction() {
    init {
        templatePresentation.apply {
            text = "Go To TellaVan Search"
            description = "Quickly find code snippets using powerful semantic search"
        }
        // In the MainMenu place the action shows the text Api instead of the template text.
        addTextOverride("MainMenu", "Api")
    }

    override fun actionPerformed(e: AnActionEvent) {
        // Opens the tab whose id is the contributor's simple class name, matching
        // TellaVanSearchContributor.getSearchProviderId.
        showInSearchEverywherePopup(TellaVanSearchContributor::class.java.simpleName, e, true, true)
    }
}
