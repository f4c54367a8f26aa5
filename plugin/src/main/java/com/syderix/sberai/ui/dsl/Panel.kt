/*
 * Top-level builder that adds rows and titled groups, indented unless told otherwise.
 */
package com.syderix.sberai.ui.dsl

interface Panel : RowBuilder {
  fun group(
    title: String? = null,
    indent: Boolean = true,
    init: Row.() -> Unit
  ): Row
}
