// Stand-in for the IntelliJ Platform (Kotlin plug-in): a Kotlin file; without a parser it has no declarations.
package org.jetbrains.kotlin.psi

import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.source.PsiFileImpl

open class KtFile(manager: PsiManager, file: VirtualFile, language: Language) : PsiFileImpl(manager, file, language), KtElement
