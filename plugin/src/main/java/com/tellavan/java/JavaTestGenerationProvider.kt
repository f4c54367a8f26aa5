/*
 * Supplies the Java side of test generation: deciding which classes and methods may be offered,
 * finding them through stub indexes, starting sessions, and producing qualified names and stripped
 * code. Every eligibility check runs through the private isSupported overloads, which reject
 * constructors and nameless, private, protected or abstract declarations. The public isSupported
 * accepts only the name identifier of such a declaration that is not itself a test. newSession
 * hands back a future that InitSessionTask completes.
 */
package com.tellavan.java

import com.tellavan.java.session.JavaSession
import com.tellavan.java.task.InitSessionTask
import com.tellavan.java.ui.JavaUiSupport
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiIdentifier
import com.intellij.psi.PsiMethod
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
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.openapi.PsiUtil
import com.syderix.sberai.widget.toolWindow.tests.TestgenStartedFrom
import java.util.EnumSet
import java.util.concurrent.CompletableFuture

class JavaTestGenerationProvider : LanguageTestGenerationProvider {

    /**
     * Created on first access, then reused for every later read.
     */
    override val uiSupport: JavaUiSupport by lazy {
        JavaUiSupport()
    }

    override val languages: EnumSet<Language> get() = EnumSet.of(Language.JAVA)

    /**
     * Only a name identifier qualifies, not the class or method element itself. For a method, its
     * containing class must also pass.
     */
    override fun isSupported(element: PsiElement): Boolean {
        if (element is PsiIdentifier) {
            val parent = element.parent
            if (parent is PsiMethod && isSupported(parent)) return !TestFinderHelper.isTest(element)
            if (parent is PsiClass && isSupported(parent)) return !TestFinderHelper.isTest(element)
        }
        return false
    }

    /**
     * The future is returned before the queued task runs, so it completes only when
     * InitSessionTask completes it.
     */
    override fun newSession(element: TestableElement, origin: TestgenStartedFrom): CompletableFuture<out AbstractSession> {
        val sessionFuture = CompletableFuture<JavaSession>()
        InitSessionTask(
            testableElement = element,
            future = sessionFuture,
            origin = origin,
            client = LanguageTestGenerationProvider.testgenClient
        ).queue()
        return sessionFuture
    }

    /**
     * All classes are added before all methods, and checkCancelled runs before each add so a long
     * result can be interrupted.
     */
    override fun queryProject(query: Query, checkCancelled: () -> Unit): Collection<TestableElement> = buildList {
        // Classes are filtered here by the modifier and name rule alone; the element type test of
        // isSupported(PsiClass) is not applied.
        val classes = PsiUtil.queryStubIndex(
            query = query.query,
            indexKey = JavaStubIndexKeys.CLASS_SHORT_NAMES,
            project = query.project,
            searchScope = query.scope,
            clazz = PsiClass::class.java,
            checkCancelled = checkCancelled
        ) { isSupported(it as PsiModifierListOwner) }

        val methods = PsiUtil.queryStubIndex(
            query = query.query,
            indexKey = JavaStubIndexKeys.METHODS,
            project = query.project,
            searchScope = query.scope,
            clazz = PsiMethod::class.java,
            checkCancelled = checkCancelled
        ) { isSupported(it as PsiMethod) }

        classes.forEach {
            checkCancelled()
            add(toTestableElement(it))
        }
        methods.forEach {
            checkCancelled()
            add(toTestableElement(it))
        }
    }

    /**
     * PsiClass falls in the first branch. A method bar in class com.a.Foo gives "com.a.Foo#bar",
     * and with no containing class joinToString writes null as "null#bar".
     */
    override fun getQualifiedName(element: PsiElement): String? =
        when (element) {
            is PsiQualifiedNamedElement -> {
                element.qualifiedName
            }
            is PsiMethod -> {
                listOf(element.containingClass?.qualifiedName, element.name).joinToString("#")
            }
            else -> null
        }

    // Removes private members (fields excepted) and strips method bodies
    override val bodyStrippingVisitor: PsiRecursiveElementVisitor get() = object : PsiRecursiveElementVisitor() {
        // A deleted private declaration is not walked further, since its subtree is gone. A kept
        // method loses its body but its other children, such as parameters, are still visited.
        override fun visitElement(element: PsiElement) {
            if (element is PsiModifierListOwner && isPrivate(element) && element !is PsiField) {
                element.delete()
                return
            } else if (element is PsiMethod) {
                element.body?.delete()
            }
            // The children are taken before the walk, so a deleted child does not end it.
            element.children.forEach { it.accept(this) }
        }
    }

    /**
     * Expects the name identifier accepted by isSupported, so the parent's type decides the kind;
     * any other parent throws.
     */
    override fun getCodeElement(element: PsiElement) = when (element.parent) {
        is PsiClass -> CodeElement.Class
        is PsiMethod -> CodeElement.Method
        else -> throw IllegalArgumentException("Unexpected parent: ${element.parent.let { it::class.simpleName }}")
    }

    private fun isSupported(method: PsiMethod): Boolean {
        // A method passes only if it is not a constructor, its element type reads "METHOD", it
        // passes the modifier rule and it has a containing class that passes too. A method with no
        // containing class is rejected.
        if (!method.isConstructor && method.elementType.toString() == "METHOD" && isSupported(method as PsiModifierListOwner)) {
            method.containingClass?.let { return isSupported(it) }
        }
        return false
    }

    private fun isSupported(clazz: PsiClass): Boolean {
        // Both the element type text "CLASS" and the modifier rule must hold.
        return clazz.elementType.toString() == "CLASS" && isSupported(clazz as PsiModifierListOwner)
    }

    /**
     * A missing modifier list counts as not private.
     */
    private fun isPrivate(modifierListOwner: PsiModifierListOwner) =
        modifierListOwner.modifierList?.hasModifierProperty("private") ?: false

    private fun isSupported(modifierListOwner: PsiModifierListOwner): Boolean {
        return !isUnsupported(modifierListOwner)
    }

    /**
     * A named element whose name is null is unsupported. For example, a public abstract method is
     * unsupported, while a package-private one or one with no modifier list is supported.
     */
    private fun isUnsupported(modifierListOwner: PsiModifierListOwner): Boolean {
        if (modifierListOwner is PsiNamedElement && modifierListOwner.name == null) return true
        return modifierListOwner.modifierList?.let {
            it.hasModifierProperty("private") || it.hasModifierProperty("protected") || it.hasModifierProperty("abstract")
        } ?: false
    }
}
