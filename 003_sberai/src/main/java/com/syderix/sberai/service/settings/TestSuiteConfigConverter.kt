/*
 * Turns TestSuiteConfig into a JSON string and parses it back with the mapper from
 * ObjectMapperUtils, so an XML-serialized setting can hold the whole config as a single value.
 */
package com.syderix.sberai.service.settings

import com.intellij.util.xmlb.Converter
import com.syderix.sberai.testgen.api.TestSuiteConfig
import com.syderix.sberai.util.ObjectMapperUtils

/**
 * Конвертёр для [TestSuiteConfig]
 */
class TestSuiteConfigConverter: Converter<TestSuiteConfig>() {
    override fun toString(value: TestSuiteConfig): String {
        return ObjectMapperUtils.getInstance().writeValueAsString(value)
    }

    override fun fromString(value: String): TestSuiteConfig {
        return ObjectMapperUtils.getInstance().readValue(value, TestSuiteConfig::class.java)
    }

}
