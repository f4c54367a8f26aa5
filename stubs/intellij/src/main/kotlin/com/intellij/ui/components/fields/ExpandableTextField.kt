// Stand-in for the IntelliJ Platform.
package com.intellij.ui.components.fields

import com.intellij.ui.components.JBTextField

open class ExpandableTextField : JBTextField()
