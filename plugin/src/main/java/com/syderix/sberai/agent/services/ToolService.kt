/*
 * Declares the agent's tools for a project: running a command with its output streamed as a Flow,
 * reading a file, regex and glob search, semantic search and listing files. Callers get an
 * instance from the companion, which resolves the project-level ToolServiceImpl service.
 */
package com.syderix.sberai.agent.services

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

interface ToolService {

    fun executeCommand(command: String, timeoutMillis: Long): Flow<String>

    fun readFile(path: String, offset: Int? = null, limit: Int? = null): String
    
    /**
     * The default limit of Int.MAX_VALUE means results are effectively unbounded unless a caller
     * passes a limit.
     */
    fun grep(
        rootPath: String,
        regex: String,
        filePattern: String? = null,
        caseInsensitive: Boolean = false,
        multiline: Boolean = false,
        limit: Int = Int.MAX_VALUE,
    ): FileSearchResult
    
    fun glob(
        rootPath: String,
        pattern: String,
        limit: Int = Int.MAX_VALUE,
    ): FileSearchResult
    
    suspend fun semanticSearch(
        query: String,
        k: Int,
        similarityThreshold: Double
    ): SemanticSearchResult
    
    fun listFiles(rootPath: String, ignorePatterns: List<String>? = null): FileSearchResult

    companion object {
        /**
         * Looks up ToolServiceImpl through the project's service container.
         */
        fun getInstance(project: Project): ToolService = project.service<ToolServiceImpl>()
    }
}
