// Stand-in for the IntelliJ Platform.
package com.intellij.codeInsight.template.impl

import com.intellij.codeInsight.lookup.LookupElement

abstract class LiveTemplateLookupElement(override val lookupString: String) : LookupElement()
