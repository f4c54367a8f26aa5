/*
 * Joins a random adjective, a random noun and a random hex suffix with hyphens.
 */
package com.syderix.sberai.util

import kotlin.random.Random

/** Short random names for files, e.g. "brave-otter-3f9a". */
object Slug {
    private val adjectives = listOf("brave", "calm", "eager", "gentle", "happy", "keen", "lucky", "quiet", "swift", "wise")
    private val nouns = listOf("otter", "falcon", "maple", "river", "comet", "badger", "cedar", "lynx", "harbor", "meadow")

    /**
     * nextInt(0x10000) gives 0 to 65535; padding keeps four digits, e.g. 42 becomes "002a".
     */
    fun create(): String =
        "${adjectives.random()}-${nouns.random()}-${Random.nextInt(0x10000).toString(16).padStart(4, '0')}"
}
