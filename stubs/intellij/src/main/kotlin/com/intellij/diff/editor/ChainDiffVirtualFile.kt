// Stand-in for the IntelliJ Platform: the file of a diff opened as an editor tab.
package com.intellij.diff.editor

import com.intellij.diff.chains.DiffRequestChain
import com.intellij.testFramework.LightVirtualFile

class ChainDiffVirtualFile(val chain: DiffRequestChain, name: String) : LightVirtualFile(name)
