/*
 * Batch of instances; the secondary constructor wraps a single instance.
 */
package com.syderix.sberai.service.generation.tests.dummy.model

data class TestGenRequest(val instances: List<TestGenInstance> = emptyList()) {

    constructor(value: TestGenInstance) : this(listOf(value))

}
