/*
 * At project startup, stops if the plugin integrity check fails; otherwise it launches a coroutine
 * in the semantic search scope. That coroutine waits until the project is fully configured and
 * then starts search preparation, but only when the chat codebase setting is enabled.
 */
package com.syderix.sberai.context.embeddings.index

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.platform.backend.observation.Observation
import com.syderix.sberai.context.ContextProvider
import com.syderix.sberai.context.embeddings.SemanticSearchCoroutineScope
import com.syderix.sberai.lifecycle.plugin.PluginIntegrityCheck
import com.syderix.sberai.service.settings.model.isChatCodebaseEnabled

import kotlinx.coroutines.launch

class IndexingStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        if (!PluginIntegrityCheck.verifyOrReport(project)) {
            return
        }

        // Trigger initial content indexing only after the project is fully configured.
        SemanticSearchCoroutineScope.getScope(project).launch {
            // Suspend until project is fully configured.
            Observation.awaitConfiguration(project)

            // The setting is read after configuration completes, so it reflects its value at that
            // point, not at startup.
            if (isChatCodebaseEnabled()) {
                ContextProvider.prepareForSearchAsync(project)
            }
        }
    }
}
