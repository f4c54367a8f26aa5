/*
 * Declares the contract for a test-generation backend. A caller sends either a structured Request,
 * which is tagged with one of three Kinds and carries target code plus Parameters, or a free-form
 * UserRequest with a prompt, and gets back a Response. Both ask overloads return the Response
 * directly and also take a ProgressIndicator.
 */
package com.syderix.sberai.testgen.api.client

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.intellij.openapi.progress.ProgressIndicator

interface TestGenClient {

    enum class Kind {
        CREATE,

        IMPROVE,

        HEAL,
    }

    data class Parameters(
        val language: String,
        val testFramework: String,
        val mockFramework: String = "",
        val globalInstructions: Instructions,
        val localInstructions: Instructions
    )

    data class Instructions(
        val examples: String = "",
        val instructions: String = ""
    )

    /**
     * When Jackson deserializes this type, it skips unknown JSON properties instead of failing.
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
        val codeElement: String = "class",
    )

    data class UserRequest(
        val prompt: String,
        val params: Parameters,
        val testCode: String = "",
    )

    /**
     * Unknown JSON properties are ignored here too, so any extra fields in the payload do not
     * break parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Response(
        val result: String,
        val raw: String,
        val config: String = "",
    )

    fun ask(request: Request, pi: ProgressIndicator): Response

    fun ask(request: UserRequest, pi: ProgressIndicator): Response
}
