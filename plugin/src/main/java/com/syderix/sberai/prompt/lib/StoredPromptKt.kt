/*
 * Matches a UUID against the known prompt groups and returns that group's localized name, or null
 * when no group's uid matches.
 */
@file:JvmName("StoredPromptKt")

package com.syderix.sberai.prompt.lib

import com.syderix.sberai.widget.TellaVanBundle
import java.util.UUID

fun UUID.getName(): String? {
    return KnownPromptGroups.entries.find { it.uid == this }?.let { TellaVanBundle.message(it.nameKey) }
}
