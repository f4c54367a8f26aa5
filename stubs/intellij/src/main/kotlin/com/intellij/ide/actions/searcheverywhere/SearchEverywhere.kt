// Stand-in for the IntelliJ Platform: Search Everywhere contributors (declared, not shown).
package com.intellij.ide.actions.searcheverywhere

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.Processor
import javax.swing.ListCellRenderer

/**
 * Only the contributor interfaces are declared; a weighted contributor's fetchElements forwards
 * each found descriptor's item and drops its weight.
 */
open class FoundItemDescriptor<I>(val item: I, val weight: Int)

interface SearchEverywhereContributor<Item> : com.intellij.openapi.Disposable {
    fun getSearchProviderId(): String
    fun getGroupName(): String
    fun getSortWeight(): Int
    fun showInFindResults(): Boolean
    fun isShownInSeparateTab(): Boolean = false
    fun getDataForItem(element: Item, dataId: String): Any?
    fun getAdvertisement(): String? = null
    fun getElementsRenderer(): ListCellRenderer<in Item>
    fun processSelectedItem(selected: Item, modifiers: Int, searchText: String): Boolean
    fun fetchElements(pattern: String, progressIndicator: ProgressIndicator, consumer: Processor<in Item>)
    override fun dispose() {}
}

interface WeightedSearchEverywhereContributor<I> : SearchEverywhereContributor<I> {
    fun fetchWeightedElements(pattern: String, progressIndicator: ProgressIndicator, consumer: Processor<in FoundItemDescriptor<I>>)

    override fun fetchElements(pattern: String, progressIndicator: ProgressIndicator, consumer: Processor<in I>) =
        fetchWeightedElements(pattern, progressIndicator) { consumer.process(it.item) }
}

interface SearchEverywhereContributorFactory<Item> {
    fun createContributor(initEvent: AnActionEvent): SearchEverywhereContributor<Item>
}
