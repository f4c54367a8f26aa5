/*
 * Holds an identifier and a status, both kept as plain strings.
 */
package com.syderix.sberai.service.context.model

data class StartIndexing(
    val id: String,
    val status: String
)
