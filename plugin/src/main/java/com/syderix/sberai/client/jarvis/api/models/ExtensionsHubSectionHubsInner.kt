/*
 * One hub entry: a required repository URI, an optional name and UI URI, and an extensions path
 * whose default is a string, not null.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class ExtensionsHubSectionHubsInner(

    @get:JsonProperty("repo_url")
    val repoUrl: java.net.URI,

    @get:JsonProperty("name")
    val name: String? = null,

    @get:JsonProperty("ui_url")
    val uiUrl: java.net.URI? = null,

    @get:JsonProperty("extensions_path")
    val extensionsPath: String? = ""

)
