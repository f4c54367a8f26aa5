package com.syderix.sberai.context.index.util

/**
 * Splits input like "RecyclerViewComposableItemState" into individual space separated tokens:
 * "Recycler View Composable Item State".
 *
 * Rules:
 * - Runs of uppercase letters followed by an uppercase letter and a non-uppercase letter => insert space before that last uppercase letter.
 * - Uppercase letter preceded by a non-uppercase character => insert space.
 * - Non-letter character preceded by a letter => insert space.
 * - Characters other than letters, digits and spaces are dropped.
 * - Existing spaces preserved, collapsed to a single space boundary; no space is inserted after a space.
 * - No trailing space.
 */
fun splitIntoTokens(text: String): String {
    if (text.isEmpty()) return ""
    val sb = StringBuilder(text.length + 10)
    var prevUpper = false
    var prevLetter = false
    val n = text.length
    var i = 0
    while (i < n) {
        // Determine if split needed before current char
        val needSplit = when {
            // Uppercase run handling: Upper followed by Upper + lowercase pattern
            i < n - 1 && prevUpper && text[i].isUpperCase() && text[i + 1].isLetter() && !text[i + 1].isUpperCase() -> true
            // Non-uppercase then Uppercase transition (camel/PascalCase): fooBar => foo Bar
            i > 0 && !prevUpper && text[i].isUpperCase() -> true
            // Non-letter char preceded by a letter: "foo1" => "foo 1"
            prevLetter && !text[i].isLetter() -> true
            else -> false
        }

        // Skips the split when the last written character is already a space, so an input space
        // next to a boundary yields one space.
        if (sb.isNotEmpty() && sb.lastOrNull() != ' ' && needSplit) {
            sb.append(' ')
        }

        // Keep letters/digits; keep a space only if it does not lead and does not follow another space
        if (text[i].isLetterOrDigit() || (text[i] == ' ' && sb.lastOrNull() != null && sb.lastOrNull() != ' ')) {
            sb.append(text[i])
        }

        // Update state trackers
        prevUpper = text[i].isUpperCase()
        // State is taken from every input character, even dropped ones, so "foo_Bar" still splits
        // to "foo Bar" because '_' resets both flags.
        prevLetter = text[i].isLetter()
        i++
    }
    // A split can be written before a dropped character, as in "foo!" giving "foo ", so one
    // trailing space is trimmed here.
    if (sb.lastOrNull() == ' ') sb.deleteCharAt(sb.length - 1)
    return sb.toString()
}
