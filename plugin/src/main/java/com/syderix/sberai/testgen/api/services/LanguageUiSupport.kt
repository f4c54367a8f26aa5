package com.syderix.sberai.testgen.api.services

import com.syderix.sberai.testgen.api.TestableElement
import javax.swing.ListCellRenderer

/** Language-specific UI pieces for test generation. */
interface LanguageUiSupport {
    /** Renders testable elements in lists. */
    val listCellRenderer: ListCellRenderer<TestableElement>
}
