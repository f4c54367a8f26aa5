/*
 * Starts the IDE against the Standin backend once for the class, writes four files into the
 * project and waits for ContextProvider to finish indexing. PER_CLASS lets @BeforeAll be a member
 * function on the same instance as the test. The test then queries semantic search three ways:
 * through the service directly, through the agent's SemanticSearchTool, and through the tool
 * registry offered to the chat's main agent.
 */
package com.syderix.sberai.context

import com.intellij.openapi.project.Project
import com.syderix.sberai.Standin
import com.syderix.sberai.agent.koog.createMainAgentToolRegistry
import com.syderix.sberai.agent.koog.tools.AgentToolSession
import com.syderix.sberai.agent.koog.tools.SemanticSearchArgs
import com.syderix.sberai.agent.koog.tools.SemanticSearchTool
import com.syderix.sberai.agent.koog.tools.createAgentToolRegistry
import com.syderix.sberai.agent.services.ToolServiceImpl
import com.syderix.sberai.api.TellaVanClientService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The codebase index: a project's files are embedded through the backend stand-in and found by meaning, reranked. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CodebaseIndexTest {
    /**
     * Assigned in start, which runs before the test on the same instance.
     */
    private lateinit var project: Project

    @BeforeAll
    fun start() {
        Standin.app(Standin.backend("backend.signin" to "auto"))
        project = Standin.openProject()
        // Waits for sign-in before any file is written or indexed.
        Standin.await("signed in") { TellaVanClientService.client.auth().isAuthorized().takeIf { it } }
        fun write(path: String, text: String) = File(project.basePath, path).apply { parentFile.mkdirs() }.writeText(text)
        write("src/billing/InvoiceTax.kt", "// Computes the tax of an invoice from its total and the tax rate.\nfun invoiceTax(total: Double, rate: Double) = total * rate\n")
        write("src/ui/Greeting.kt", "// Shows a greeting banner to the user.\nfun greet(name: String) = println(\"Hello, \$name\")\n")
        write("README.md", "A sample project: a greeting banner and the invoice code.\n")
        // This file repeats the query words, so its absence shows that target is left out of the
        // index, not merely ranked low.
        write("target/Generated.kt", "// invoice tax total, generated\n")
        // join blocks until preparation finishes, so the search sees the finished index.
        runBlocking { ContextProvider.prepareForSearchAsync(project).join() }
    }

    @Test
    fun `indexing embeds the project's files and the agent's semantic search, offered to the chat's main agent, finds the relevant one first`() {
        val found = runBlocking { ToolServiceImpl(project).semanticSearch("tax of an invoice total", 3, 0.1) }.items
        assertEquals("src/billing/InvoiceTax.kt", found.first().path)
        assertTrue(found.first().isFile)
        assertTrue(found.none { it.path.startsWith("target/") }, "excluded folders are not indexed")
        // The results must come in non-increasing score order.
        assertTrue(found.zipWithNext().all { (a, b) -> a.relevanceScore >= b.relevanceScore })
        val toolOutput = runBlocking { SemanticSearchTool(AgentToolSession(project)).execute(SemanticSearchArgs("invoice tax", 3, 0.2)) }
        assertContains(toolOutput, "<fragment path=\"src/billing/InvoiceTax.kt\"")
        assertContains(toolOutput, "fun invoiceTax")
        // includeAgentTool = false leaves out the agent tool, yet semantic_search must still be
        // among the offered tool names.
        val offered = runBlocking { createMainAgentToolRegistry(createAgentToolRegistry(AgentToolSession(project)), emptyList(), includeAgentTool = false) }
        assertContains(offered.tools.map { it.descriptor.name }, "semantic_search", "the chat's main agent is offered the search")
    }
}
