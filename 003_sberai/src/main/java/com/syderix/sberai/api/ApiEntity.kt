/*
 * Holds a chat reply's text, code and raw content, each nullable.
 */
package com.syderix.sberai.api

data class ApiEntity(val text: String?, val code: String?, val rawContent: String?)
