// Document user-data keys of the typing metrics.
package com.syderix.sberai.service.statistics

import com.intellij.openapi.util.Key

object StatisticsKey {
    @JvmField val CHAR_SOURCE_KEY: Key<CharSource> = Key.create("tellavan.statistics.charSource")
    @JvmField val IGNORE_DOCUMENT: Key<Boolean> = Key.create("tellavan.statistics.ignoreDocument")
}
