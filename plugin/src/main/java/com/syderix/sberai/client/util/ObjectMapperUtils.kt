/*
 * Lazily builds three shared Jackson mappers with one common setup: Java time types, ISO date
 * strings instead of numeric timestamps, unknown JSON properties ignored, and the Kotlin module
 * registered. They differ only in null handling and read limits. The default and big mappers leave
 * out null fields, the null-inclusion mapper writes them, and the big mapper also raises the
 * longest JSON string it accepts. Each mapper is built on first access and reused after that.
 */
package com.syderix.sberai.client.util

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.StreamReadConstraints
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

object ObjectMapperUtils {

    @JvmStatic
    fun getInstance(): ObjectMapper = instance

    /**
     * Java callers see this getter as instance(), alongside the static getInstance() that returns
     * the same mapper.
     */
    @get:JvmName("instance")
    val instance: ObjectMapper by lazy {
        JsonMapper.builder().configure()
    }

    val instanceWithNullInclusion: ObjectMapper by lazy {
        JsonMapper.builder().configure(includeSerializedNulls = true)
    }

    val bigObjectMapper: ObjectMapper by lazy {
        JsonFactory.builder().streamReadConstraints(
            StreamReadConstraints.builder().maxStringLength(MAX_STRING_LENGTH).build() //100Mb
        ).build().let { JsonMapper.builder(it) } //this one configures max read string length
            .configure()
    }

    /**
     * 100 * 1024 * 1024 = 104,857,600 characters; a longer string value in the input makes parsing
     * with bigObjectMapper fail.
     */
    private const val MAX_STRING_LENGTH = 100 * 1024 * 1024

    /**
     * Null fields are dropped unless includeSerializedNulls is true, and the Kotlin module is
     * registered on the built mapper rather than on the builder.
     */
    private fun JsonMapper.Builder.configure(includeSerializedNulls: Boolean = false) =
        addModule(JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
            .apply { if (!includeSerializedNulls) serializationInclusion(JsonInclude.Include.NON_NULL) }
            .build()
            .registerKotlinModule()
}
