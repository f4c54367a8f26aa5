/*
 * Feeds semantic search results into a separate Search Everywhere tab and opens the chosen one.
 * fetchWeightedElements asks SemanticSearchService for matches, turns each into a PSI-backed
 * navigation item, stores the list in navigationItems and passes the items to the consumer.
 * processSelectedItem later uses that stored list to log the selected index before it navigates.
 * SearchEverywhereListener is told when results are shown and when one is chosen, and it is
 * cleared on dispose.
 */
package com.syderix.sberai.service.search.contributor

import com.intellij.ide.actions.searcheverywhere.FoundItemDescriptor
import com.intellij.ide.actions.searcheverywhere.WeightedSearchEverywhereContributor
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.util.Processor
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.speedSearch.SpeedSearchUtil
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.service.search.SemanticSearchService
import com.syderix.sberai.service.search.listener.SearchEverywhereListener
import com.syderix.sberai.service.search.logging.SemanticLoggingService
import com.syderix.sberai.service.search.renderer.SearchEverywherePsiRenderer
import com.syderix.sberai.service.search.resolver.TellaVanNavigationItem
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.widget.TellaVanIcons
import java.nio.file.Path
import javax.swing.JList
import javax.swing.ListCellRenderer

class TellaVanSearchContributor(initEvent: AnActionEvent) : WeightedSearchEverywhereContributor<TellaVanNavigationItem> {
    /**
     * Taken once from the event that created the contributor; searches and navigation run against
     * this project.
     */
    private var project: Project = initEvent.getRequiredData(CommonDataKeys.PROJECT)
    /**
     * Holds the result of the latest fetch; processSelectedItem reads it to find the index of the
     * chosen item.
     */
    private var navigationItems = emptyList<TellaVanNavigationItem>()
    private val semanticSearchService = SemanticSearchService.getInstance()

    override fun getSearchProviderId(): String = javaClass.simpleName

    override fun getGroupName(): String = "TellaVan"

    override fun getSortWeight(): Int = 800

    override fun showInFindResults() = true

    override fun isShownInSeparateTab(): Boolean = true

    override fun getDataForItem(element: TellaVanNavigationItem, dataId: String): Any? {
        return null
    }

    override fun getAdvertisement(): String {
        return "Type your semantic search query"
    }

    override fun getElementsRenderer(): ListCellRenderer<in TellaVanNavigationItem> =
        object : SearchEverywherePsiRenderer() {
            // Draws a non-PSI item as its toString text, highlighting the characters the list's
            // name matcher hits, and gives it the lookup icon; list and value must be non-null.
            override fun customizeNonPsiElementLeftRenderer(
                renderer: ColoredListCellRenderer<*>?,
                list: JList<*>?,
                value: Any?,
                index: Int,
                selected: Boolean,
                hasFocus: Boolean,
            ): Boolean {
                val nameAttributes = SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, list!!.foreground)
                SpeedSearchUtil.appendColoredFragmentForMatcher(
                    value.toString(),
                    renderer as SimpleColoredComponent,
                    nameAttributes,
                    getItemMatchers(list, value!!).nameMatcher,
                    UIUtil.getListBackground(),
                    selected,
                )
                renderer?.icon = TellaVanIcons.lookup
                return true
            }
        }

    override fun fetchWeightedElements(
        pattern: String,
        progressIndicator: ProgressIndicator,
        consumer: Processor<in FoundItemDescriptor<TellaVanNavigationItem>>,
    ) {
        // Both the feature flag and the user setting must be on, and the setting is read only when
        // an application exists.
        if (!AppSettingsService.getInstance().isFeatureEnabled(Feature.SEMANTIC_SEARCH)) return
        if (ApplicationManager.getApplication() != null && !AppSettingsState.getInstance().enableSemanticSearch) return
        navigationItems = semanticSearchService.search(project = project, query = pattern).mapNotNull {
            // Results whose file is not found in the virtual file system are dropped.
            val vfs = VirtualFileManager.getInstance().findFileByNioPath(Path.of(it.filename)) ?: return@mapNotNull null
            // The PSI lookup runs inside a read action, executed synchronously on the calling
            // thread.
            val psiFile = ReadAction.nonBlocking<PsiElement> {
                PsiManager.getInstance(project).findFile(vfs)!!.let { psiFile ->
                    val line = psiFile.text.lines().getOrNull(it.row) ?: return@nonBlocking psiFile.originalElement
                    psiFile.viewProvider.findReferenceAt(psiFile.text.indexOf(line))?.element ?: psiFile.originalElement
                }
            }.executeSynchronously()
            TellaVanNavigationItem(psiFile, it.filename, it.filename, it.row)
        }
        // Every item gets weight 0; if the consumer returns false, the loop stops and the listener
        // call below is skipped.
        navigationItems.forEach { item ->
            if (!consumer.process(FoundItemDescriptor(item, 0))) return
        }
        if (navigationItems.isNotEmpty()) SearchEverywhereListener.getInstance().searchEverywhereWindowOpened(pattern)
    }

    override fun processSelectedItem(selected: TellaVanNavigationItem, modifiers: Int, searchText: String): Boolean {
        val file = VirtualFileManager.getInstance().findFileByNioPath(Path.of(selected.path))!!
        // The index is logged only when the selection is in the latest fetched list, matched by
        // equality.
        if (navigationItems.contains(selected)) {
            SemanticLoggingService.getInstance().indexSelected(navigationItems.indexOf(selected))
        }
        // Opens the file at the stored line and column 0 without requesting focus.
        OpenFileDescriptor(project, file, selected.line, 0).navigate(false)
        SearchEverywhereListener.getInstance().searchResultProvidedByPluginSelected(searchText)
        return true
    }

    override fun dispose() {
        super.dispose()
        // Clears the shared listener after the base disposal.
        SearchEverywhereListener.getInstance().clear()
    }
}
