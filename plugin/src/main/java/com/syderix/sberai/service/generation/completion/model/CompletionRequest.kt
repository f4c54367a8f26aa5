/*
 * Data types for the body of a completion request: a wrapper holds a set of Instance entries, and
 * each entry describes one completion query with its text, file, language and options. Jackson
 * writes Instance fields in snake_case. Fields marked NON_NULL are left out of the JSON when null,
 * while other nullable fields such as post, domain, flags and projectName are written as explicit
 * nulls.
 */
package com.syderix.sberai.service.generation.completion.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.service.context.model.FileItem

/**
 * Because instances is a Set, two Instance values that are equal in every field become one entry.
 */
data class CompletionRequest(var instances: Set<Instance> = emptySet()) {

    /**
     * The naming rule applies only to Instance, so suggestComments is written as suggest_comments
     * and filterTokens as filter_tokens.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    data class Instance(
        val count: Int,
        val lang: String,
        val str: String?,
        val filename: String,
        val post: String? = null,
        val suggestComments: Boolean,
        val domain: String? = null,
        val wholeLineCompletion: Boolean = true,
        @JsonInclude(JsonInclude.Include.NON_NULL) val wholeLineReplacement: Boolean? = null,
        @JsonInclude(JsonInclude.Include.NON_NULL) val login: String? = null,
        @JsonInclude(JsonInclude.Include.NON_NULL) val lines: Int? = null,
        @JsonInclude(JsonInclude.Include.NON_NULL) val filterTokens: List<String>? = null,
        @JsonInclude(JsonInclude.Include.NON_NULL) val doSample: Boolean? = null,
        @JsonInclude(JsonInclude.Include.NON_NULL) val moreSuggestions: Boolean? = null,
        @JsonInclude(JsonInclude.Include.NON_NULL) val snippets: List<FileItem>? = null,
        val flags: List<String>? = null,
        val projectName: String? = null,
    )
}
