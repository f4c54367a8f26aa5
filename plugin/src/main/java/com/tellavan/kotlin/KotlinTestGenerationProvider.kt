/*
 * Connects Kotlin to the test generation service by deciding which PSI elements can get tests,
 * finding them in the project through the Kotlin short-name stub indexes, and starting sessions
 * for them. isSupported takes an identifier or object keyword and checks its parent declaration
 * with isSupportedElement, which queryProject also uses to filter index hits. newSession queues an
 * InitSessionTask holding a new future and returns that future. bodyStrippingVisitor changes the
 * tree it walks in place, deleting private declarations and function bodies.
 */
package com.tellavan.kotlin

import com.tellavan.kotlin.session.KotlinSession
import com.tellavan.kotlin.task.InitSessionTask
import com.tellavan.kotlin.ui.KotlinUiSupport
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiRecursiveElementVisitor
import com.intellij.psi.stubs.StubIndexKey
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import com.intellij.testIntegration.TestFinderHelper
import com.syderix.sberai.service.generation.tests.LanguageTestGenerationProvider
import com.syderix.sberai.service.generation.tests.Query
import com.syderix.sberai.testgen.api.CodeElement
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.testgen.api.services.LanguageUiSupport
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.openapi.PsiUtil
import com.syderix.sberai.widget.toolWindow.tests.TestgenStartedFrom
import java.lang.reflect.Modifier
import java.util.EnumSet
import java.util.concurrent.CompletableFuture
import org.jetbrains.kotlin.idea.refactoring.isAbstract
import org.jetbrains.kotlin.idea.stubindex.KotlinClassShortNameIndex
import org.jetbrains.kotlin.idea.stubindex.KotlinFunctionShortNameIndex
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.psiUtil.isPrivate
import org.jetbrains.kotlin.psi.psiUtil.isProtected
import org.jetbrains.kotlin.psi.psiUtil.isPublic
import org.jetbrains.kotlin.psi.stubs.elements.KtObjectElementType

class KotlinTestGenerationProvider : LanguageTestGenerationProvider {
    override val languages: EnumSet<Language>
        get() = EnumSet.of(Language.KOTLIN)

    companion object {
        // Looked up on first access; if no key is found the access throws, and since lazy keeps no
        // failed result, the next access tries again.
        val CLASS_KEY: StubIndexKey<String, KtClassOrObject> by lazy {
            getStubIndexKey<String, KtClassOrObject>(KotlinClassShortNameIndex::class.java)
                ?: throw IllegalStateException("Unable to get stub index key for KotlinClassShortNameIndex")
        }
        
        val FUNCTION_KEY: StubIndexKey<String, KtNamedFunction> by lazy {
            getStubIndexKey<String, KtNamedFunction>(KotlinFunctionShortNameIndex::class.java)
                ?: throw IllegalStateException("Unable to get stub index key for KotlinFunctionShortNameIndex")
        }

        // The key is taken either from a static getter returning a StubIndexKey,
        // or from a getter on the static instance of the index class.
        private fun <K, V : PsiElement> getStubIndexKey(cls: Class<*>): StubIndexKey<K, V>? {
            // Only methods declared on the index class itself are searched, not inherited ones.
            val methods  = cls.declaredMethods
            // First try a static no-argument method returning StubIndexKey; a key found this way
            // returns from the whole function.
            methods
                .firstOrNull { Modifier.isStatic(it.modifiers)  && it.parameterCount == 0 && it.returnType == StubIndexKey::class.java }
                ?.let { it.invoke(null) as? StubIndexKey<K, V> }
                ?.let { return it }

            // Otherwise a static no-argument method returning the index class is taken as the
            // source of an index instance.
            val instance = methods
                .firstOrNull { Modifier.isStatic(it.modifiers) && it.parameterCount == 0 && it.returnType == cls }
                ?.invoke(null)

            if (instance != null) {
                // The key then comes from a no-argument instance method returning StubIndexKey, or
                // is null if there is none.
                return methods
                    .firstOrNull { !Modifier.isStatic(it.modifiers) && it.parameterCount == 0 && it.returnType == StubIndexKey::class.java }
                    ?.invoke(instance) as? StubIndexKey<K, V>
            }
            return null
        }

    }

    override fun isSupported(element: PsiElement): Boolean {
        val elementType = element.elementType
        return when(elementType) {
            KtTokens.IDENTIFIER -> {
                // An identifier whose parent is an object declaration is refused, so an object is
                // accepted only through its object keyword below.
                element.parent.elementType !is KtObjectElementType && isSupportedElement(element.parent)
            }
            KtTokens.OBJECT_KEYWORD -> {
                isSupportedElement(element.parent)
            }
            else -> false
        }
    }

    private fun isSupportedElement(element: PsiElement): Boolean {
        return when(element) {
            is KtNamedFunction -> {
                // Top-level functions have no enclosing class, so getParentOfType gives null and
                // they are refused; visibility passes for public or anything neither private nor
                // protected, such as internal.
                isTopLevelClassOrObject(PsiTreeUtil.getParentOfType(element, KtClassOrObject::class.java))
                    && (element.isPublic || (!element.isPrivate() && !element.isProtected()))
                    && !element.isAbstract() && !TestFinderHelper.isTest(element)
            }
            is KtClassOrObject -> {
                // Classes and objects must be top-level, concrete, public and not recognised as
                // tests.
                element.isTopLevel()
                    && !element.isAbstract() && element.isPublic && !TestFinderHelper.isTest(element)
            }
            else -> {
                false
            }
        }
    }


    /**
     * One KotlinUiSupport is created on first use and shared afterwards.
     */
    override val uiSupport: LanguageUiSupport by lazy { KotlinUiSupport() }
    override fun newSession(element: TestableElement, origin: TestgenStartedFrom): CompletableFuture<out AbstractSession> {
        val future = CompletableFuture<KotlinSession>()
        // The future is returned without being completed here; the queued task receives it
        // together with the client.
        InitSessionTask(element, future, origin, LanguageTestGenerationProvider.testgenClient).queue()
        return future
    }

    override fun queryProject(query: Query, checkCancelled: () -> Unit): Collection<TestableElement> {

        // Classes and functions come from separate stub indexes and are joined classes first;
        // checkCancelled runs before each conversion so a cancelled query stops during mapping
        // too.
        val classes = PsiUtil.queryStubIndex(query.query, CLASS_KEY, query.project, query.scope,
            KtClassOrObject::class.java, checkCancelled) { isSupportedElement(it) }
            .map { checkCancelled(); toTestableElement(it) }

        val functions = PsiUtil.queryStubIndex(query.query, FUNCTION_KEY, query.project, query.scope,
            KtNamedFunction::class.java, checkCancelled) { isSupportedElement(it) }
            .map { checkCancelled(); toTestableElement(it) }

        return classes + functions
    }

    override fun getElementInfo(element: PsiElement): TestableElement.Info {

        val elementType = element.elementType
        // An object keyword is swapped for its declaration, matching how isSupported accepts
        // objects.
        return if (elementType == KtTokens.OBJECT_KEYWORD) {
            super.getElementInfo(element.parent)
        } else {
            super.getElementInfo(element)
        }
    }

    override fun getQualifiedName(element: PsiElement): String? = when(element) {
        is KtClassOrObject -> element.fqName?.asString()
        is KtNamedFunction -> element.fqName?.asString()
        else -> null
    }

    // Removes private declarations and strips function bodies
    override val bodyStrippingVisitor: PsiRecursiveElementVisitor get() = object : PsiRecursiveElementVisitor() {
        override fun visitElement(element: PsiElement) {
            // A private declaration is removed with its whole subtree, and the return skips its
            // children since they are gone.
            if (element is KtDeclaration && element.isPrivate()) {
                element.delete()
                return
            } else if (element is KtNamedFunction) {
                // A function keeps its signature but loses its body, then the walk continues into
                // what remains of it.
                element.bodyExpression?.delete()
            }
            // The children are taken before the walk, so a deleted child does not end it.
            element.children.forEach { it.accept(this) }
        }
    }

    override fun getCodeElement(element: PsiElement): CodeElement {
        // Expects a name or keyword token as accepted by isSupported, not the declaration: an
        // identifier under a KtNamedFunction gives Method, one under a class or object gives
        // Class.
        return when (element.parent) {
            is KtClassOrObject -> CodeElement.Class
            is KtNamedFunction -> CodeElement.Method
            else -> throw IllegalArgumentException("Unsupported element type: ${element.javaClass}")
        }
    }

    /**
     * The same top-level, concrete and public checks as for classes, without the test check; null
     * gives false.
     */
    private fun isTopLevelClassOrObject(e: PsiElement?) = e is KtClassOrObject && e.isTopLevel()
            && !e.isAbstract() && e.isPublic

}
