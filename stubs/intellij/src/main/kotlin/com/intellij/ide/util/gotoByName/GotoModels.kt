// Stand-in for the IntelliJ Platform: "go to" models; files are found by name, classes and symbols not (no symbol indexes).
package com.intellij.ide.util.gotoByName

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.util.indexing.FindSymbolParameters
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope

abstract class ContributorsBasedGotoByModel(val project: Project) {
    open val separators: Array<String> get() = arrayOf(".")

    open fun getElementsByName(name: String, parameters: FindSymbolParameters, canceled: ProgressIndicator?): Array<Any> = emptyArray()
    open fun getFullName(element: Any): String? = null
    /**
     * Always empty here, even for files, so name completion offers nothing; the platform lists the
     * names held in its indexes.
     */
    open fun getNames(checkBoxState: Boolean): Array<String> = emptyArray()
}

open class GotoClassModel2(project: Project) : ContributorsBasedGotoByModel(project)
open class GotoSymbolModel2(project: Project, parentDisposable: Disposable) : ContributorsBasedGotoByModel(project)
open class GotoFileModel(project: Project) : ContributorsBasedGotoByModel(project) {
    override val separators: Array<String> get() = arrayOf("/", "\\")

    override fun getElementsByName(name: String, parameters: FindSymbolParameters, canceled: ProgressIndicator?): Array<Any> =
        FilenameIndex.getVirtualFilesByName(name, GlobalSearchScope.projectScope(project)).mapNotNull { PsiManager.getInstance(project).findFile(it) }.toTypedArray()

    override fun getFullName(element: Any): String? = (element as? PsiFile)?.virtualFile?.path
}
