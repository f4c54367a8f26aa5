/*
 * Provides two lazily built Jackson mappers with one shared configuration. One is the default
 * mapper, and the other's reader accepts strings up to MAX_STRING_LENGTH. Both support java.time
 * and Kotlin types, write dates as strings and omit null properties.
 */
package com.syderix.sberai.util

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.StreamReadConstraints
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

object ObjectMapperUtils {
    /**
     * 100 * 1024 * 1024 = 104,857,600 characters, a cap on a single JSON string value that is
     * raised above Jackson's default.
     */
    const val MAX_STRING_LENGTH: Int = 100 * 1024 * 1024;

    /**
     * Built on first access. Kotlin's lazy is synchronized by default, so concurrent first callers
     * share one instance.
     */
    private val mapper: ObjectMapper by lazy {
        JsonMapper.builder().run(::configure)
    }

    @JvmStatic
    fun getInstance(): ObjectMapper = mapper

    val bigObjectMapper: ObjectMapper by lazy {
        val jsonFactory = JsonFactory.builder()
            .streamReadConstraints(StreamReadConstraints.builder()
                .maxStringLength(MAX_STRING_LENGTH)
                .build())
            .build()
        // This is the mapper CacheFileUtils uses for state files, which may hold very long
        // strings.
        JsonMapper.builder(jsonFactory).run(::configure)
    }

    /**
     * The Kotlin module is registered on the built mapper, because the builder here only adds the
     * Java time module.
     */
    private fun configure(builder: JsonMapper.Builder): ObjectMapper {
        return builder
            .addModule(JavaTimeModule()) // Добавляем поддержку даты и времени
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false) // Включен вывод даты в виде строки, а не таймстемпа
            .serializationInclusion(JsonInclude.Include.NON_NULL) // Включение только не null полей
            .build()
            .registerKotlinModule()
    }
}
