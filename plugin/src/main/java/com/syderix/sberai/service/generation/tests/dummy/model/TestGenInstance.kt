/*
 * One test-generation input, serialized by Jackson with testFramework named test_framework; count
 * and iteration default to 1.
 */
package com.syderix.sberai.service.generation.tests.dummy.model

import com.fasterxml.jackson.annotation.JsonProperty

data class TestGenInstance(
    val count: Int = 1,
    val lang: String,
    val str: String,
    val iteration: Int = 1,
    @JsonProperty("test_framework")
    val testFramework: String
)
