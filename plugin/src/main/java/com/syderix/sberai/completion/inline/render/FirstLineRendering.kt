/*
 * Names the ways the first completion line can be drawn relative to the suffix.
 */
package com.syderix.sberai.completion.inline.render

enum class FirstLineRendering {
    None,
    NoSuffix,
    SuffixOnly,
    BeforeAndAfterSuffix
}
