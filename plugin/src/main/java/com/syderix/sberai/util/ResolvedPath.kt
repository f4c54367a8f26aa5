package com.syderix.sberai.util

import kotlinx.serialization.Serializable

/** A file found by a file tool, as a system-independent path. */
@Serializable
data class ResolvedPath(val path: String)
