package com.tellavan.python.signature

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyFunction
import com.jetbrains.python.psi.PyNamedParameter
import com.jetbrains.python.psi.PyTargetExpression
import com.syderix.sberai.ctxmngr.signature.LocalRefsCacheBase
import com.syderix.sberai.ctxmngr.signature.SignatureContext

/**
 * Python-specific cache for resolved local variable references.
 * Scope for local variables is the function where they are declared.
 */
@Service(Service.Level.PROJECT)
class PythonLocalRefsCacheService(project: Project) : LocalRefsCacheBase(project) {

    /**
     * Returns the cached list of resolved dependencies for a local variable (PyTargetExpression),
     * computing it with [compute] when no cache entry exists or the function has no containing file.
     */
    fun getOrCompute(
        function: PyFunction,
        target: PyTargetExpression,
        visited: MutableSet<PsiElement>,
        compute: (MutableSet<PsiElement>) -> List<SignatureContext.Dependency>,
    ): List<SignatureContext.Dependency> {
        // Without a containing file the result comes straight from compute and never reaches the
        // cache.
        val file = function.containingFile ?: return compute(visited)
        val scopeId = buildScopeId(function)
        return getOrComputeInternal(file, scopeId, target.text, visited, compute)
    }

    fun buildScopeId(function: PyFunction): String {
        val filePath = function.containingFile?.virtualFile?.path
            ?: function.containingFile?.name ?: ""
        // Only the first decorator is included. Parameters without annotations add nothing, so
        // functions of one scope differing only in those share one scope id.
        val decoratorPrefix = function.decoratorList?.decorators?.firstOrNull()?.text
            ?.let { "$it " } ?: ""
        val classPrefix = PsiTreeUtil.getParentOfType(function, PyClass::class.java)
            ?.name?.let { "$it." } ?: ""
        val funcName = function.name ?: "anonymous"
        val params = function.parameterList.parameters
            .mapNotNull { (it as? PyNamedParameter)?.annotation?.text?.removePrefix(": ") }
            .joinToString(",")
        // An inner function's id starts with its enclosing function's id, so same-named inner
        // functions of different outer functions get different scopes.
        val outerPrefix = PsiTreeUtil.getParentOfType(function, PyFunction::class.java)
            ?.let { "${buildScopeId(it)}/" } ?: ""
        return "$outerPrefix$filePath:$decoratorPrefix$classPrefix$funcName($params)"
    }

    companion object {
        fun getInstance(project: Project): PythonLocalRefsCacheService = project.service()
    }
}
