/*
 * Records whether test generation started from the gutter or from search.
 */
package com.syderix.sberai.widget.toolWindow.tests

enum class TestgenStartedFrom {
    Gutter,
    Search
}
