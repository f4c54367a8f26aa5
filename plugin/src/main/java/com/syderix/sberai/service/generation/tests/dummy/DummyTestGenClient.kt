/*
 * Adapts the TestGenClient interface to a DummyModelAdaptor. The request's test code is wrapped as
 * a Java JUnit5 instance, the model is asked, and the first prediction's text becomes the
 * response.
 */
package com.syderix.sberai.service.generation.tests.dummy

import com.intellij.openapi.progress.ProgressIndicator
import com.syderix.sberai.service.generation.tests.dummy.model.TestGenInstance
import com.syderix.sberai.service.generation.tests.dummy.model.TestGenRequest
import com.syderix.sberai.testgen.api.client.TestGenClient
import com.syderix.sberai.testgen.api.client.TestGenClient.Request
import com.syderix.sberai.testgen.api.client.TestGenClient.Response
import com.syderix.sberai.testgen.api.client.TestGenClient.UserRequest

class DummyTestGenClient(val model: DummyModelAdaptor) : TestGenClient {
    override fun ask(request: Request, pi: ProgressIndicator): Response {
        val predictions = model.ask(
            TestGenRequest(
                TestGenInstance(
                    lang = "java",
                    str = request.testCode,
                    testFramework = "JUnit5"
                )
            ), pi
        ).predictions
        // Both Response fields get the same prediction text, and first throws if the model
        // returned no predictions.
        return predictions.map { it.str }
            .map { Response(it, it) }
            .first()
    }

    override fun ask(request: UserRequest, pi: ProgressIndicator): Response {
        TODO("Not yet implemented")
    }


}
