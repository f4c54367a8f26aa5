/*
 * Contract for turning a context request into query items, possibly null.
 */
package com.syderix.sberai.context.preprocess

import com.syderix.sberai.context.ContextRequest

internal interface RequestPreprocessor<T : ContextRequest> {
  suspend fun preprocess(request: T): PreprocessingResult?
}
