// Stand-in for the IntelliJ Platform (Python plug-in): a Python file; without a parser it has no imports.
package com.jetbrains.python.psi

import com.intellij.psi.PsiFile

interface PyFile : PsiFile {
    val importTargets: List<PyImportElement> get() = emptyList()
    val fromImports: List<PyFromImportStatement> get() = emptyList()
}
