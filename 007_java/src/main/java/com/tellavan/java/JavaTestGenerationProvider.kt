/*
 * Plugs Java into the test generation framework: it decides which PSI elements can get tests,
 * finds such classes and methods through stub indexes, names them, and strips private members and
 * method bodies from code. A testable element is a non-test class or method that is named, not
 * private, protected or abstract, not a constructor, and whose element type prints as CLASS or
 * METHOD. Methods also need their containing class to pass. Sessions start by queuing an
 * InitSessionTask that is given the returned future.
 */
package com.tellavan.java

import com.tellavan.java.task.InitSessionTask
import com.tellavan.java.ui.JavaUiSupport
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiIdentifier
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier
import com.intellij.psi.PsiModifierListOwner
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiQualifiedNamedElement
import com.intellij.psi.PsiRecursiveElementVisitor
import com.intellij.psi.impl.java.stubs.index.JavaStubIndexKeys
import com.intellij.psi.util.elementType
import com.intellij.testIntegration.TestFinderHelper
import com.syderix.sberai.service.generation.tests.LanguageTestGenerationProvider
import com.syderix.sberai.service.generation.tests.Query
import com.syderix.sberai.testgen.api.CodeElement
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.testgen.api.client.TestGenClient
import com.syderix.sberai.testgen.api.services.LanguageUiSupport
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.openapi.PsiUtil
import com.syderix.sberai.widget.toolWindow.tests.TestgenStartedFrom
import java.util.EnumSet
import java.util.concurrent.CompletableFuture

class JavaTestGenerationProvider(
    private val client: TestGenClient,
) : LanguageTestGenerationProvider {
    override val languages = EnumSet.of(Language.JAVA)


    /**
     * Created on the first read of uiSupport and reused afterwards.
     */
    private val javaUiSupport by lazy { JavaUiSupport() }
    override val uiSupport: LanguageUiSupport get() = javaUiSupport

    /**
     * Only an identifier qualifies, so the element must be the name of a method or class. Its
     * parent is checked with the matching private overload, and TestFinderHelper must not mark the
     * identifier as a test.
     */
    override fun isSupported(element: PsiElement): Boolean = when (element) {
        is PsiIdentifier -> {
            when (val method = element.parent) {
                is PsiMethod -> isSupported(method) && !TestFinderHelper.isTest(element)
                is PsiClass -> isSupported(method) && !TestFinderHelper.isTest(element)
                else -> false
            }
        }
        else -> false
    }

    override fun newSession(
        element: TestableElement,
        origin: TestgenStartedFrom,
    ): CompletableFuture<out AbstractSession> {
        // The future is returned at once and left for the queued task to complete.
        val future = CompletableFuture<AbstractSession>()
        InitSessionTask(element = element, future = future, origin = origin, client = client).queue()

        return future
    }

    override fun queryProject(query: Query, checkCancelled: () -> Unit): Collection<TestableElement> {
        val ret = mutableListOf<TestableElement>()
        // The cast picks the modifier-only overload, so classes here are filtered by name and
        // modifiers without the CLASS element type check.
        val classes = PsiUtil.queryStubIndex<PsiClass>(
            query.query,
            JavaStubIndexKeys.CLASS_SHORT_NAMES,
            query.project,
            query.scope,
            PsiClass::class.java,
            checkCancelled
        ) { isSupported(it as PsiModifierListOwner) }
        val methods = PsiUtil.queryStubIndex<PsiMethod>(
            query.query,
            JavaStubIndexKeys.METHODS,
            query.project,
            query.scope,
            PsiMethod::class.java,
            checkCancelled
        ) { isSupported(it as PsiMethod) }
        // Classes go in before methods, and checkCancelled runs before each element so a long
        // result can be abandoned midway.
        classes.forEach { clazz ->
            checkCancelled()
            ret += toTestableElement(clazz)
        }
        methods.forEach { method ->
            checkCancelled()
            ret += toTestableElement(method)
        }
        return ret
    }

    /**
     * A method joins its class name and its own name with '#'. For example, com.a.B and foo give
     * com.a.B#foo, and a method with no containing class gives null#foo.
     */
    override fun getQualifiedName(element: PsiElement) = when (element) {
        is PsiQualifiedNamedElement -> element.qualifiedName
        is PsiMethod -> listOf(element.containingClass?.qualifiedName, element.name).joinToString("#")
        else -> null
    }

    override fun getBodyStrippingVisitor(): PsiRecursiveElementVisitor = object : PsiRecursiveElementVisitor() {
        override fun visitElement(element: PsiElement) {
            when {
                element is PsiModifierListOwner
                        && isPrivate(element)
                        && element !is PsiField -> {
                    element.delete()
                    // Private elements are removed entirely, their children are not visited
                    return
                }
                // Private methods never reach here because the branch above returns first. Fields,
                // even private ones, are kept with their initializers.
                element is PsiMethod -> element.body?.delete()// Simple method body stripping
            }

            // The children are taken before the walk, so a deleted child does not end it.
            element.children.forEach { it.accept(this) }
        }
    }

    /**
     * Expects the name identifier of a class or method, as isSupported accepts; any other parent
     * throws.
     */
    override fun getCodeElement(element: PsiElement): CodeElement = when (val parent = element.parent) {
        is PsiClass -> CodeElement.Class
        is PsiMethod -> CodeElement.Method
        else -> throw IllegalArgumentException("Unexpected parent: ${element.parent::class.simpleName}")
    }

    private fun isSupported(method: PsiMethod): Boolean {
        // A method without a containing class fails, since the let yields null and null != true.
        return !(method.isConstructor
                || "${method.elementType}" != "METHOD"
                || !isSupported(method as PsiModifierListOwner)
                || method.containingClass?.let { isSupported(it) } != true)
    }

    private fun isSupported(clazz: PsiClass): Boolean =
        "${clazz.elementType}" == "CLASS" && isSupported(clazz as PsiModifierListOwner)

    private fun isPrivate(element: PsiModifierListOwner): Boolean =
        element.modifierList?.hasModifierProperty(PsiModifier.PRIVATE) == true

    private fun isSupported(element: PsiModifierListOwner): Boolean = !isUnsupported(element)

    private fun isUnsupported(element: PsiModifierListOwner): Boolean {
        // An unnamed element is unsupported. An element without a modifier list is accepted, and
        // so are public and package-private members.
        if (element is PsiNamedElement && element.name == null) return true

        val modifierList = element.modifierList
        return modifierList != null && (
                modifierList.hasModifierProperty(PsiModifier.PRIVATE)
                        || modifierList.hasModifierProperty(PsiModifier.PROTECTED)
                        || modifierList.hasModifierProperty(PsiModifier.ABSTRACT)
                )
    }
}
