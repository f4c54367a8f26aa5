package com.tellavan.completion

import com.intellij.openapi.util.Key
import com.syderix.sberai.completion.lookup.TellaVanCompletion

/**
 * Read from variant data and insert environments; the second element supplies modelId.
 */
val INLINE_COMPLETION_VARIANT_DATA_KEY = Key.create<Pair<Int, TellaVanCompletion>>("INLINE_COMPLETION_VARIANT")
