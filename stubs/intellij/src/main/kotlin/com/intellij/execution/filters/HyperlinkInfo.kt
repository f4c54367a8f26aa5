// Stand-in for the IntelliJ Platform: a link in console output.
package com.intellij.execution.filters

interface HyperlinkInfo
