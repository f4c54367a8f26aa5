/*
 * Receives a completion lookup so implementations can record what it offered.
 */
package com.syderix.sberai.service.generation.rnd

import com.intellij.codeInsight.lookup.Lookup

interface SpyService {
    fun spyEvent(lookup: Lookup)
}
