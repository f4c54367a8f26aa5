// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.editor

class RawText(@JvmField val rawText: String)
