/*
 * Bundles a project, a search scope, a query string and a filesOnly flag that
 * LanguageTestGenerationProvider.queryProject takes; companion factories build queries over the
 * project's production or test scope.
 */
package com.syderix.sberai.service.generation.tests

import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.GlobalSearchScopesCore

data class Query(
    val project: Project,
    val scope: GlobalSearchScope,
    val query: String,
    val filesOnly: Boolean = false,
) {
    companion object {
        /**
         * Both factories leave filesOnly at its default of false.
         */
        fun production(project: Project, query: String): Query {
            return Query(project, GlobalSearchScopesCore.projectProductionScope(project), query)
        }

        fun tests(project: Project, query: String): Query {
            return Query(project, GlobalSearchScopesCore.projectTestScope(project), query)
        }
    }
}
