/*
 * Bundles one inline completion request with state set later: an optional model and an optional
 * completed variant paired with an Int.
 */
package com.tellavan.completion

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.syderix.sberai.completion.inline.InlineCompletionModel
import com.syderix.sberai.completion.lookup.TellaVanCompletion

internal class InlineCompletionTracker(
    val request: InlineCompletionRequest,
) {
    var model: InlineCompletionModel? = null
    var completedVariant: Pair<Int, TellaVanCompletion>? = null
}
