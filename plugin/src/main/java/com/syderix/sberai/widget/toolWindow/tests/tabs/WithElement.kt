/*
 * Marks a component that is bound to one testable element.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs

import com.syderix.sberai.testgen.api.TestableElement

interface WithElement {
    val element: TestableElement
}
