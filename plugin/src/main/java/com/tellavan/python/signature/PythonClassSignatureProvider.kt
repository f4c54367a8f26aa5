/*
 * Supplies the signature-provider interface with Python data taken from the IntelliJ PSI:
 * signature text for classes and functions, direct project superclasses, and the classes that a
 * cursor position depends on. A PythonSignatureRenderer held in a field produces the signature
 * text. The dependency lookups walk PSI trees and resolve references. They run as lazy sequences
 * in priority order: the expression at the cursor, then the enclosing function's signature, then
 * earlier local assignments, then class attribute annotations. Local-variable results go through
 * PythonLocalRefsCacheService, which warmUpLocalRefs can fill ahead of time with the same
 * computation.
 */
package com.tellavan.python.signature

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.python.psi.PyAnnotation
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyFunction
import com.jetbrains.python.psi.PyNamedParameter
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyTargetExpression
import com.jetbrains.python.psi.types.PyClassType
import com.jetbrains.python.psi.types.TypeEvalContext
import com.syderix.sberai.ctxmngr.signature.ClassSignatureProvider
import com.syderix.sberai.ctxmngr.signature.DependencyReason
import com.syderix.sberai.ctxmngr.signature.JavaTypeResolver
import com.syderix.sberai.ctxmngr.signature.SignatureContext
import com.syderix.sberai.ctxmngr.signature.SupertypeKind

/**
 * Implementation of [ClassSignatureProvider] for Python.
 * Builds Python class and function signatures and detects inheritance relationships.
 */
class PythonClassSignatureProvider : ClassSignatureProvider {

    /**
     * Every getSignature call reuses this one renderer instance.
     */
    private val renderer = PythonSignatureRenderer()

    /**
     * Functions count as applicable, but only classes are class-like (see isClassLike below).
     */
    override fun isApplicable(element: PsiElement): Boolean = element is PyClass || element is PyFunction

    override fun isClassLike(element: PsiElement): Boolean = element is PyClass

    override fun getSignature(element: PsiElement, includePrivate: Boolean): String? {
        // An invalidated PSI element returns null before the renderer is ever reached.
        if (!element.isValid) return null

        return when (element) {
            is PyClass -> renderer.buildClassSignature(element, includePrivate)
            is PyFunction -> renderer.buildFunctionSignature(element)
            else -> null
        }
    }

    override fun resolveSupertypes(element: PsiElement): Sequence<PsiElement> {
        // For a non-class element, the context overload returns an empty sequence, so this
        // fallback name is never used.
        val parentName = (element as? PyClass)?.name ?: ""
        return resolveSupertypesWithContext(element, parentName).map { it.element }
    }

    override fun resolveSupertypesWithContext(element: PsiElement, parentName: String): Sequence<SignatureContext.Supertype> {
        val pyClass = element as? PyClass ?: return emptySequence()

        return sequence {
            val visited = mutableSetOf<PsiElement>()
            // Only the superclasses that getSuperClasses reports are yielded, with no recursion
            // into their ancestors. The visited set keeps a class that is reported twice from
            // being yielded twice. Library classes are skipped.
            for (superClass in pyClass.getSuperClasses(null)) {
                if (superClass !in visited && !JavaTypeResolver.isLibraryElement(superClass)) {
                    visited.add(superClass)
                    yield(SignatureContext.Supertype(superClass, parentName, SupertypeKind.SUPERCLASS))
                }
            }
        }
    }

    /**
     * Same lookup as the context overload, with the reasons dropped.
     */
    override fun resolveCursorDependencies(psiFile: PsiFile, offset: Int): Sequence<PsiElement> =
        resolveCursorDependenciesWithContext(psiFile, offset).map { it.element }

    override fun resolveCursorDependenciesWithContext(psiFile: PsiFile, offset: Int): Sequence<SignatureContext.Dependency> {
        // The trailing filter removes library elements from the output of every step, including
        // local results that come back from the cache.
        return sequence {
            val pyFile = psiFile as? PyFile ?: return@sequence

            // Find the element at cursor offset
            // Look at the character just before the cursor
            val adjustedOffset = (offset - 1).coerceAtLeast(0)
            // The lookup uses the character before the cursor, so the token just typed is found.
            // For example, a cursor at offset 10 looks at offset 9, and offset 0 clamps to 0. A
            // null leaf, as on an empty file, ends the sequence.
            val elementAtOffset = pyFile.findElementAt(adjustedOffset) ?: return@sequence

            // One set is shared by steps 1, 2 and 4, so a class found by an earlier step is not
            // repeated by a later one.
            val visited = mutableSetOf<PsiElement>()

            // Both may be non-null, as in a method. Step 4 still runs when the cursor is in a
            // class body but outside any function.
            val containingFunction = PsiTreeUtil.getParentOfType(elementAtOffset, PyFunction::class.java)
            val containingClass = PsiTreeUtil.getParentOfType(elementAtOffset, PyClass::class.java)

            // 1. Priority: Type of currently dereferenced element at cursor offset
            if (containingFunction != null) {
                // Walk up from the cursor to the nearest resolvable reference or call
                resolveAtCursorWithContext(elementAtOffset, visited)?.let { yield(it) }

                // 2. Types from signature of enclosing frame
                yieldAll(resolveSignatureTypesWithContext(containingFunction, visited))

                // 3. Types of local references up to the cursor offset
                yieldAll(resolveLocalReferencesWithContext(containingFunction, offset, visited))
            }
            
            // 4. Python: add class attribute annotations if we're inside a class
            if (containingClass != null) {
                // Attributes without an annotation are skipped, and an unnamed attribute is
                // reported as "attr".
                for (attr in containingClass.classAttributes) {
                    val annotation = attr.annotation ?: continue
                    val attrName = attr.name ?: "attr"
                    yieldAll(resolveTypesFromAnnotationWithContext(annotation, visited, DependencyReason.TypeOf(attrName)))
                }
            }
        }.filter { !JavaTypeResolver.isLibraryElement(it.element) }
    }

    /**
     * Climbs from the leaf through its parents toward the file root and returns the first hit. A
     * hit is either a reference that resolves to a new, non-library PyClass or a call whose
     * annotated return type does.
     */
    private fun resolveAtCursorWithContext(element: PsiElement, visited: MutableSet<PsiElement>): SignatureContext.Dependency? {
        var current: PsiElement? = element

        while (current != null) {
            when (current) {
                is PyReferenceExpression -> {
                    val resolved = current.reference.resolve()
                    // visited.add runs before the library check, so a library class is still
                    // recorded as seen.
                    if (resolved is PyClass && visited.add(resolved)) {
                        if (!JavaTypeResolver.isLibraryElement(resolved)) {
                            // Keeps at most 30 characters and drops trailing dots, so a reference
                            // text of "service." becomes "service".
                            val refText = current.text.take(30).trimEnd('.')
                            return SignatureContext.Dependency(resolved, DependencyReason.ExpressionAtCursor(refText))
                        }
                    }
                }
                is PyCallExpression -> {
                    val calleeExpr = current.callee as? PyReferenceExpression
                    // When the callee is not a plain reference, the label falls back to "call".
                    val calleeName = calleeExpr?.text ?: "call"
                    // Extract return type from the called function
                    val resolved = calleeExpr?.reference?.resolve()
                    if (resolved is PyFunction) {
                        val annotation = resolved.annotation
                        if (annotation != null) {
                            // firstOrNull stops the lazy sequence after one result, so only that
                            // first class is added to visited. Any further classes in the
                            // annotation remain available to later steps.
                            resolveTypesFromAnnotationWithContext(
                                annotation, visited, DependencyReason.ReturnTypeOf("$calleeName()")
                            ).firstOrNull()?.let { return it }
                        }
                    }
                }
            }
            // With no match, the climb moves to the parent. It ends with null once it passes the
            // file.
            current = current.parent
        }

        return null
    }

    /**
     * Resolve types from the enclosing function's signature.
     * Python: return type annotation + parameter type annotations.
     */
    private fun resolveSignatureTypesWithContext(function: PyFunction, visited: MutableSet<PsiElement>): Sequence<SignatureContext.Dependency> {
        return sequence {
            // An unnamed function or parameter is labeled "function" or "param". The return
            // annotation is yielded before the parameter annotations, in declaration order.
            val funcName = function.name ?: "function"

            // Return type
            function.annotation?.let { annotation ->
                yieldAll(resolveTypesFromAnnotationWithContext(annotation, visited, DependencyReason.ReturnTypeOf("$funcName()")))
            }

            // Parameter types
            function.parameterList.parameters.forEach { param ->
                val namedParam = param as? PyNamedParameter ?: return@forEach
                val paramName = namedParam.name ?: "param"

                namedParam.annotation?.let { annotation ->
                    yieldAll(resolveTypesFromAnnotationWithContext(annotation, visited, DependencyReason.ParameterOf(funcName, paramName)))
                }
            }
        }
    }

    private fun resolveLocalReferencesWithContext(function: PyFunction, offset: Int, visited: MutableSet<PsiElement>): Sequence<SignatureContext.Dependency> {
        return sequence {
            // Keeps only unqualified targets (x = ..., not self.x = ...) that start before the
            // cursor, nearest first. For example, targets at offsets 40, 120 and 200 with offset
            // 150 are visited as 120, then 40.
            val targets = PsiTreeUtil.collectElementsOfType(function, PyTargetExpression::class.java)
                .filter { it.qualifier == null }
                .filter { it.textOffset < offset }
                .sortedByDescending { it.textOffset }

            val cacheService = PythonLocalRefsCacheService.getInstance(function.project)
            // One type-evaluation context is built per call and shared by all targets.
            val typeContext = TypeEvalContext.codeAnalysis(function.project, function.containingFile)

            for (target in targets) {
                // Results are cached per function and target. The compute lambda uses the set
                // handed to it by the cache service, not this call's visited set.
                val deps = cacheService.getOrCompute(function, target, visited) { freshVisited ->
                    computeTargetDeps(target, typeContext, freshVisited)
                }
                yieldAll(deps.asSequence())
            }
        }
    }

    /** Compute local dependencies for a single target. */
    private fun computeTargetDeps(
        target: PyTargetExpression,
        typeContext: TypeEvalContext,
        visited: MutableSet<PsiElement>
    ): List<SignatureContext.Dependency> {
        val varName = target.name ?: "local"
        // An explicit annotation takes precedence. For x: Foo = make(), Foo is used, and the type
        // of make() is only inferred when there is no annotation.
        return target.annotation?.let { annotation ->
            resolveTypesFromAnnotationWithContext(annotation, visited, DependencyReason.LocalVariable(varName)).toList()
        } ?: resolveTypeFromExpressionWithContext(target, typeContext, visited, DependencyReason.LocalVariable(varName)).toList()
    }

    private fun resolveTypeFromExpressionWithContext(
        target: PyTargetExpression,
        context: TypeEvalContext,
        visited: MutableSet<PsiElement>,
        reason: DependencyReason
    ): Sequence<SignatureContext.Dependency> {
        return sequence {
            // A target with no assigned value, or a value whose type cannot be evaluated, yields
            // nothing.
            val assignedValue = target.findAssignedValue() ?: return@sequence
            val pyType = context.getType(assignedValue) ?: return@sequence

            // Only a PyClassType contributes. Other inferred types yield nothing.
            val pyClass = (pyType as? PyClassType)?.pyClass
            if (pyClass != null && pyClass !in visited) {
                if (!JavaTypeResolver.isLibraryElement(pyClass)) {
                    visited.add(pyClass)
                    yield(SignatureContext.Dependency(pyClass, reason))
                }
            }
        }
    }

    private fun resolveTypesFromAnnotationWithContext(
        annotation: PyAnnotation,
        visited: MutableSet<PsiElement>,
        reason: DependencyReason
    ): Sequence<SignatureContext.Dependency> {
        return sequence {
            val typeExpr = annotation.value ?: return@sequence

            // Every reference inside the annotation is examined, so Dict[Key, Value] can yield
            // both Key and Value. A qualifier such as a module name is ignored unless it resolves
            // to a class.
            val refs = PsiTreeUtil.collectElementsOfType(typeExpr, PyReferenceExpression::class.java)
            refs.forEach { ref ->
                val resolved = ref.reference.resolve()
                if (resolved is PyClass && resolved !in visited) {
                    if (!JavaTypeResolver.isLibraryElement(resolved)) {
                        visited.add(resolved)
                        yield(SignatureContext.Dependency(resolved, reason))
                    }
                }
            }
        }
    }

    override fun getQualifiedIdentifier(element: PsiElement): String? {
        val fqn: String? = when (element) {
            is PyClass -> element.qualifiedName
            is PyFunction -> element.qualifiedName
            else -> null
        }
        // Appends ".py" to the qualified name, so pkg.mod.Foo becomes "pkg.mod.Foo.py". The result
        // is null when no qualified name is available.
        return fqn?.let { "$it.py" }
    }

    /**
     * Find the containing Python function at the given offset.
     */
    override fun getContainingMethod(psiFile: PsiFile, offset: Int): PsiElement? {
        val pyFile = psiFile as? PyFile ?: return null
        // The offset is used exactly as given, unlike cursor dependencies, which look one
        // character back.
        val element = pyFile.findElementAt(offset) ?: return null
        return PsiTreeUtil.getParentOfType(element, PyFunction::class.java)
    }

    /**
     * Get the scope ID for a Python local references cache scope.
     */
    override fun getScopeIdForMethod(method: PsiElement): String? {
        val pyFunction = method as? PyFunction ?: return null
        // The scope ID is built by the cache service from the function.
        return PythonLocalRefsCacheService.getInstance(pyFunction.project).buildScopeId(pyFunction)
    }

    /**
     * Warm up the local refs cache for the given Python function.
     */
    override fun warmUpLocalRefs(method: PsiElement) {
        val pyFunction = method as? PyFunction ?: return
        // There is no offset filter here, so entries are computed for every unqualified target in
        // the function. This includes targets after any later cursor position.
        val targets = PsiTreeUtil.collectElementsOfType(pyFunction, PyTargetExpression::class.java)
            .filter { it.qualifier == null }
        val cacheService = PythonLocalRefsCacheService.getInstance(pyFunction.project)
        val typeContext = TypeEvalContext.codeAnalysis(pyFunction.project, pyFunction.containingFile)

        for (target in targets) {
            // Each target gets its own set, so a class found for one target does not suppress it
            // for another.
            val visited = mutableSetOf<PsiElement>()
            cacheService.getOrCompute(pyFunction, target, visited) { freshVisited ->
                computeTargetDeps(target, typeContext, freshVisited)
            }
        }
    }
}
