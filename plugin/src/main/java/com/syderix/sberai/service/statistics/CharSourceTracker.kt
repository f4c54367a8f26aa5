// Remembers the last texts the plug-in produced, so a paste of one counts as generated code.
package com.syderix.sberai.service.statistics

import com.intellij.openapi.components.Service

@Service
class CharSourceTracker {
    private val marked = object : LinkedHashMap<String, Unit>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Unit>?) = size > 100
    }

    @Synchronized fun mark(text: CharSequence) { if (text.isNotBlank()) marked[text.trim().toString()] = Unit }

    @Synchronized fun isMarked(text: CharSequence): Boolean = text.isNotBlank() && marked.containsKey(text.trim().toString())
}
