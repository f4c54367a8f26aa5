/*
 * Lets IntelliJ XML serialization store a TestSuiteConfig as a single JSON string, written and
 * read through the shared ObjectMapper from ObjectMapperUtils.
 */
package com.syderix.sberai.service.settings

import com.intellij.util.xmlb.Converter
import com.syderix.sberai.client.util.ObjectMapperUtils
import com.syderix.sberai.testgen.api.TestSuiteConfig

class TestSuiteConfigConverter : Converter<TestSuiteConfig>() {

    override fun toString(value: TestSuiteConfig): String {
        return ObjectMapperUtils.getInstance()
            .writeValueAsString(value)
    }

    /**
     * Malformed JSON makes readValue throw instead of yielding a default config.
     */
    override fun fromString(value: String): TestSuiteConfig {
        return ObjectMapperUtils.getInstance()
            .readValue(value, TestSuiteConfig::class.java)
    }
}
