/*
 * Failure carrying the test-generation client's response, when one exists, plus its cause.
 */
package com.syderix.sberai.testgen.api.task

import com.syderix.sberai.client.testsuite.TestGenClient

class TaskException(val response: TestGenClient.Response?, cause: Exception?) : RuntimeException(cause)
