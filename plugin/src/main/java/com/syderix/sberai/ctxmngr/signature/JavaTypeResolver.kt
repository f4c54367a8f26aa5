/*
 * Turns IntelliJ PSI types into the classes they reference, for collecting signature dependencies.
 * Every resolver records classes in a caller-supplied visited set, so a class is reported at most
 * once across all calls that share the set. Class types also recurse into their generic arguments,
 * and arrays unwrap to their innermost component type. The context variant also skips library
 * classes and tags each result with a reason.
 */
package com.syderix.sberai.ctxmngr.signature

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiArrayType
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiType
import com.intellij.psi.util.PropertyUtilBase
import com.intellij.psi.util.PsiUtilCore
import com.intellij.util.ui.EDT
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

private val log = Logger.getInstance(JavaTypeResolver::class.java)

object JavaTypeResolver {
    
    // Returns null for primitives, arrays, unresolvable types and classes already visited; a
    // returned class is marked visited.
    fun resolveType(type: PsiType?, visited: MutableSet<PsiElement>): PsiClass? {
        if (type !is PsiClassType) return null
        val pc = type.resolve() ?: return null
        if (pc in visited) return null
        visited.add(pc)
        return pc
    }
    
    // The sequence is lazy, so the visited set changes only as items are consumed. For example,
    // Map<String, List<Foo>> yields Map, String, List and Foo in that order.
    fun resolveAllTypes(
        type: PsiType,
        visited: MutableSet<PsiElement>
    ): Sequence<PsiClass> = sequence {
        when (type) {
            is PsiClassType -> {
                type.resolve()?.let {
                    if (visited.add(it)) yield(it)
                }
                type.parameters.forEach { typeArg ->
                    yieldAll(resolveAllTypes(typeArg, visited))
                }
            }
            is PsiArrayType -> {
                yieldAll(resolveAllTypes(type.deepComponentType, visited))
            }
        }
    }
    
    fun resolveAllTypesWithContext(
        type: PsiType,
        visited: MutableSet<PsiElement>,
        reason: DependencyReason
    ): Sequence<SignatureContext.Dependency> = sequence {
        when (type) {
            is PsiClassType -> {
                type.resolve()?.let {
                    // Library classes are never added to visited, so they are checked again each
                    // time, but their type arguments are still walked.
                    if (it !in visited && !isLibraryElement(it)) {
                        visited.add(it)
                        yield(SignatureContext.Dependency(it, reason))
                    }
                }
                type.parameters.forEach { typeArg ->
                    yieldAll(resolveAllTypesWithContext(typeArg, visited, reason))
                }
            }
            is PsiArrayType -> {
                yieldAll(resolveAllTypesWithContext(type.deepComponentType, visited, reason))
            }
        }
    }
    
    // Lookup order is field, then getter, then the first method with that name. A matching field
    // whose type resolves to null ends the search without trying the getter.
    fun resolveMemberType(
        psiClass: PsiClass,
        memberName: String,
        visited: MutableSet<PsiElement>
    ): PsiClass? {
        // Try field first
        psiClass.findFieldByName(memberName, true)?.let { field ->
            return resolveType(field.type, visited)
        }
        
        // Try getter
        PropertyUtilBase.findPropertyGetter(psiClass, memberName, false, true)?.let { getter ->
            return resolveType(getter.returnType, visited)
        }
        
        // Try method
        psiClass.findMethodsByName(memberName, true).firstOrNull()?.let { method ->
            return resolveType(method.returnType, visited)
        }
        
        return null
    }
    
    fun isLibraryElement(element: PsiElement): Boolean {
        // Elements with no backing file count as non-library.
        val vFile = PsiUtilCore.getVirtualFile(element) ?: return false
        // On the UI thread the check is skipped and the element is treated as non-library.
        if (EDT.isCurrentThreadEdt()) {
            log.warn(Throwable("This code should not be called from UI thread!"))
            return false
        }
        return ProjectFileIndex.getInstance(element.project).isInLibraryClasses(vFile)
    }
}
