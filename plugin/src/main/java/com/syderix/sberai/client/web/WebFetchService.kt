package com.syderix.sberai.client.web

import java.net.URI

/** Loads a web page for the user, outside the backend. */
interface WebFetchService {
    fun fetch(uri: URI, headers: Map<String, String> = emptyMap()): WebFetchResult
}
