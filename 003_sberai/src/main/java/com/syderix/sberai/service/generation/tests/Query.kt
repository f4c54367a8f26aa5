/*
 * Bundles a project, a search scope and a query string as the input to a project query. The
 * factories fill the scope from the project's production or test scope.
 */
package com.syderix.sberai.service.generation.tests

import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.GlobalSearchScopesCore

data class Query(
    val project: Project,
    val scope: GlobalSearchScope,
    val query: String,
    val filesOnly: Boolean = false
) {
    companion object {
        fun production(project: Project, query: String) = Query(
            project,
            GlobalSearchScopesCore.projectProductionScope(project),
            query
        )

        fun tests(project: Project, query: String) = Query(
            project,
            GlobalSearchScopesCore.projectTestScope(project),
            query
        )
    }
}
