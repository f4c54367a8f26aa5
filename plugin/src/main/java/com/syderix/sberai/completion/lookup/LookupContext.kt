package com.syderix.sberai.completion.lookup

import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.util.Language
import java.util.UUID

/**
 * Context of a lookup session.
 *
 * Each newly generated completion will create its own [CompletionContext],
 * thus current context is linked with every [uuid] generated,
 * as well as the caret position, file name and language.
 */
data class LookupContext(
    val uuid: UUID,
    val context: CompletionContext,
    val line: Int = 0,
    val column: Int = 0,
    val filename: String? = null,
    val language: Language
)
