/*
 * Defines a test-generation contract: callers fill a Request with target code and Parameters
 * carrying global and local Instructions, pass it with a checkCanceled callback to ask, and get a
 * Response back.
 */
package com.syderix.sberai.client.testsuite

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

interface TestGenClient {

    enum class Kind {
        CREATE, IMPROVE, HEAL
    }

    data class Instructions(
        val examples: String = "",
        val instructions: String = ""
    )

    data class Parameters(
        val language: String,
        val testFramework: String,
        val mockFramework: String = "",
        val globalInstructions: Instructions,
        val localInstructions: Instructions
    )

    /**
     * Jackson skips unknown JSON properties here, and an unset Request defaults to a CREATE at
     * iteration 0 for a "class" element.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Request(
        val kind: Kind = Kind.CREATE,
        val iteration: Int = 0,
        val targetName: String = "",
        val targetCode: String,
        val params: Parameters,
        val testName: String = "",
        val testCode: String = "",
        val error: String = "",
        val retrievedContext: String = "",
        val codeElement: String = "class"
    )

    /**
     * Only config has a default, an empty string.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Response(val result: String, val raw: String, val config: String = "")

    fun ask(request: Request, checkCanceled: () -> Unit): Response
}
