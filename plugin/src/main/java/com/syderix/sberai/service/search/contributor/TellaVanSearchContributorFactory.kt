/*
 * Creates a new TellaVanSearchContributor on each call and passes it the event from which the
 * contributor takes its project.
 */
package com.syderix.sberai.service.search.contributor

import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributor
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributorFactory
import com.intellij.openapi.actionSystem.AnActionEvent
import com.syderix.sberai.service.search.resolver.TellaVanNavigationItem

class TellaVanSearchContributorFactory : SearchEverywhereContributorFactory<TellaVanNavigationItem> {
    override fun createContributor(initEvent: AnActionEvent): SearchEverywhereContributor<TellaVanNavigationItem> {
        return TellaVanSearchContributor(initEvent)
    }
}
