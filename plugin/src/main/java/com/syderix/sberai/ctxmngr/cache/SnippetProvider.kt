/*
 * Defines how snippets for a document offset are fetched; AsyncSnippetCache implements it and
 * refreshes its cache in the background through a delegate provider.
 */
package com.syderix.sberai.ctxmngr.cache

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.syderix.sberai.client.completion.model.FileItem

/**
 * Interface to retrieve snippets from the cache
 */
interface SnippetProvider {
    /**
     * AsyncSnippetCache passes null as delegate when calling its own delegate, so the delegate's
     * lookup does not start a further refresh.
     */
    fun getReferencedSnippets(
        project: Project,
        document: Document,
        offset: Int,
        delegate: SnippetProvider?,
    ): List<FileItem>
}
