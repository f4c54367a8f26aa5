/*
 * No-op SpyService returned when recording is off; lookup events are ignored.
 */
package com.syderix.sberai.service.generation.rnd

import com.intellij.codeInsight.lookup.Lookup

class DummySpyService : SpyService {
    override fun spyEvent(lookup: Lookup) {
    }
}
