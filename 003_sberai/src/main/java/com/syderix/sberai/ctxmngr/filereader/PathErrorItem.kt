/*
 * A serializable record that pairs a path with a mutable state and text.
 */
package com.syderix.sberai.ctxmngr.filereader

import kotlinx.serialization.Serializable

@Serializable
data class PathErrorItem(
    val path: String,
    var state: String,
    var text: String,
)
