// Stand-in for the IntelliJ Platform (Python plug-in): without type inference no types are found.
package com.jetbrains.python.psi.types

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyExpression

interface PyType

interface PyClassType : PyType {
    val pyClass: PyClass
}

class TypeEvalContext private constructor(val project: Project) {
    fun getType(element: PyExpression): PyType? = null

    companion object {
        @JvmStatic fun codeAnalysis(project: Project, file: PsiFile?): TypeEvalContext = TypeEvalContext(project)
    }
}
