/*
 * Contract for a model backend: it takes a test-generation request plus a progress indicator and
 * returns the predictions.
 */
package com.syderix.sberai.service.generation.tests.dummy

import com.intellij.openapi.progress.ProgressIndicator
import com.syderix.sberai.service.generation.tests.dummy.model.TestGenRequest
import com.syderix.sberai.service.generation.tests.dummy.model.TestGenResponse

interface ModelAdaptor {
    fun ask(request: TestGenRequest, pi: ProgressIndicator): TestGenResponse
}
