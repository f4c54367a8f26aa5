/*
 * Collects short signature snippets for the classes and top-level functions that a Kotlin file
 * refers to, starting near a caret offset. findReferencedSnippets first resolves the nearest
 * reference before the offset. It then walks breadth-first over the file and the classes it
 * discovers, using KotlinRecursiveReferenceVisitor to reach referenced elements. Each class,
 * constructor or function it finds is turned into a snippet in a LimitedList, and newly seen
 * classes are queued to be walked in turn. A shared set of names keeps each declaration to one
 * snippet, and the LimitedList add result tells the visitor whether to continue. The toSnippet and
 * StringBuilder helpers render declarations as headers without bodies or private members.
 */
package com.tellavan.kotlin.snippets

import com.tellavan.kotlin.KotlinRecursiveReferenceVisitor
import com.tellavan.kotlin.psi.startOffset
import com.intellij.lang.Language
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference
import com.syderix.sberai.ctxmngr.psi.PsiSnippetsHandler
import com.syderix.sberai.util.extention.elapsed
import com.syderix.sberai.util.openapi.PsiUtil
import java.time.Instant
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtModifierList
import org.jetbrains.kotlin.psi.KtNamedDeclaration
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtTypeReference
import org.jetbrains.kotlin.psi.psiUtil.getContainingClassOrObject
import org.jetbrains.kotlin.psi.psiUtil.isPrivate

class KotlinPsiSnippetsHandler : PsiSnippetsHandler {
    /**
     * Returns at most limit pairs of file and snippet, or an empty list when Kotlin is not
     * available or the starting file fails the filter.
     */
    override fun findReferencedSnippets(
        psiFile: PsiFile,
        offset: Int,
        project: Project,
        limit: Int,
        useGitignore: Boolean,
    ): List<Pair<VirtualFile, String>> {
        if (!isKotlinAvailable(psiFile)) {
            return emptyList()
        }
        val t0 = Instant.now()
        // The same filter is applied to every file before any of its declarations are reported, so
        // a filtered-out file contributes nothing.
        val filter = PsiUtil.newFileFilter(project, useGitignore)
        if (!filter(psiFile)) {
            return emptyList()
        }

        val ref = referenceBefore(psiFile, offset)
        val beforeCursor = ref?.resolve()
        val result = LimitedList(limit)
        // Seeded with "" so that any declaration whose anyName falls back to "" already counts as
        // seen and is never reported or queued.
        val names = mutableSetOf<String>("")
        val queue = ArrayDeque<PsiElement>()
        // The current file is always scanned first, and the file of the resolved symbol is
        // appended after it.
        queue.add(psiFile)

        // The symbol just before the cursor is reported before anything else, so a class there
        // takes the first slot. Other kinds of targets add no snippet, but their file is still
        // queued.
        if (beforeCursor != null) {
            val file = beforeCursor.containingFile
            if (file != null && filter(file)) {
                when (beforeCursor) {
                    is PsiClass ->
                        if (names.add(beforeCursor.anyName)) {
                            result.add(file.virtualFile, PsiUtil.toSnippet(beforeCursor))
                        }
                    is KtClassOrObject ->
                        if (names.add(beforeCursor.anyName)) {
                            result.add(file.virtualFile, beforeCursor.toSnippet())
                        }
                }
                queue.add(file)
            }
        }
        var totalVisitedElements = 0L
        // Breadth-first: each dequeued element is visited as a whole, and the loop ends when the
        // queue is empty or limit snippets are stored. With a limit of 0 it never runs.
        while (queue.isNotEmpty() && result.size < limit) {
            val e = queue.removeFirst()
            totalVisitedElements +=
                e.visitRecursively { found ->
                    var visitResult = result.size < limit
                    val file = found.containingFile
                    if (file != null && filter(file)) {
                        // Each class is reported once; newly found classes are scanned further.
                        when (found) {
                            is KtClassOrObject -> {
                                if (names.add(found.anyName)) {
                                    queue.addLast(found)
                                    visitResult = result.add(file.virtualFile, found.toSnippet())
                                }
                            }
                            is PsiClass -> {
                                if (names.add(found.anyName)) {
                                    queue.addLast(found)
                                    visitResult = result.add(file.virtualFile, PsiUtil.toSnippet(found))
                                }
                            }
                            is KtConstructor<*> -> {
                                // A constructor is reported as its whole containing class.
                                val clazz = found.containingClassOrObject
                                if (names.add(clazz.anyName)) {
                                    queue.addLast(clazz)
                                    visitResult = result.add(file.virtualFile, clazz.toSnippet())
                                }
                            }
                            is KtNamedFunction -> {
                                // Top-level functions are reported on their own and are not
                                // queued. A member function stands for its containing class, which
                                // is reported and queued. A function with no containing class is
                                // skipped.
                                if (found.isTopLevel) {
                                    if (names.add(found.anyName)) {
                                        visitResult = result.add(file.virtualFile, found.toSnippet())
                                    }
                                } else {
                                    val clazz = found.getContainingClassOrObject()
                                    if (clazz != null) {
                                        if (names.add(clazz.anyName)) {
                                            queue.addLast(clazz)
                                            visitResult = result.add(file.virtualFile, clazz.toSnippet())
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // This value goes back to the visitor and turns false once LimitedList.add
                    // reports that the limit is reached.
                    visitResult
                }
        }
        // Converts milliseconds to seconds, e.g. 1530 ms is logged as 1.53 sec.
        val e = t0.elapsed().toMillis() / 1000.0
        logger.info("${psiFile.virtualFile.path}: Found ${result.size} snippets, visited $totalVisitedElements elements in $e sec.")
        return result.asList()
    }

    private fun referenceBefore(
        psiFile: PsiFile,
        offset: Int,
        offsetLimit: Int = 100,
    ): PsiReference? {
        // Walks backwards from the offset to the nearest reference, at most offsetLimit characters.
        tailrec fun ref(
            i: Int,
            ref: PsiReference? = null,
        ): PsiReference? {
            // Stops when a reference is found or after offsetLimit characters. With offset 250 and
            // the default limit, positions down to 151 are checked, and 150 ends the walk.
            if (ref != null || offset - i >= offsetLimit) {
                return ref
            }
            val found = psiFile.findReferenceAt(i)
            if (found != null) {
                // Calling again with a non-null ref returns it at once through the first check,
                // and tailrec keeps the stack from growing.
                return ref(i, found)
            }
            val atOffset = psiFile.findElementAt(i)
            return when {
                atOffset is PsiReference -> {
                    ref(i, atOffset)
                }
                // A leaf token usually sits inside its reference expression, so its parent is
                // checked as well.
                atOffset?.parent is PsiReference -> {
                    val parentRef = atOffset.parent as? PsiReference
                    ref(i, parentRef)
                }
                atOffset != null -> {
                    // Skips the rest of the current token in one step by jumping to the character
                    // just before its start.
                    ref(atOffset.startOffset - 1)
                }
                else -> {
                    // There is no element at this position, so the walk steps back one character.
                    ref(i - 1)
                }
            }
        }
        return ref(offset)
    }

    /**
     * Falls back from the fully qualified name to the simple name and then to "", which is the key
     * used in names.
     */
    private val KtNamedDeclaration.anyName get() = fqName?.toString() ?: name ?: ""

    private val PsiClass.anyName get() = qualifiedName ?: name ?: ""

    /**
     * Renders a header only. For example, class Box<T>(val v: T) : Base() with val size: Int and
     * fun get(): T gives "class Box<T>(val v: T) : Base() {", then indented "val size: Int" and
     * "fun get(): T" lines, then "}".
     */
    private fun KtClassOrObject.toSnippet(): String {
        val result = StringBuilder()
        result.appendModifiers(modifierList)
        result.append(
            when {
                this is KtClass && isInterface() -> "interface "
                this is KtClass && isEnum() -> "enum class "
                this is KtClass && isData() -> "data class "
                this is KtObjectDeclaration && isCompanion() -> "companion object "
                this is KtObjectDeclaration -> "object "
                else -> "class "
            },
        )
        result.append(name ?: "")
        result.appendPsiText(typeParameterList)
        // When the primary constructor is private, its parameters are left out, and the header
        // shows only the name, type parameters and supertypes.
        primaryConstructor
            ?.takeIf { !it.isPrivate() }
            ?.run { result.appendPsiText(valueParameterList) }
        superTypeList?.text?.let { result.append(" : ").append(it) }
        result.append(" {").append("\n")

        secondaryConstructors.forEach { ctor ->
            if (!ctor.isPrivate()) {
                result.append(INDENT).append("constructor")
                result.appendPsiText(ctor.valueParameterList)
                result.append("\n")
            }
        }

        // Only non-private properties and functions are listed. Nested declarations, initializers
        // and bodies are left out.
        declarations.forEach { declaration ->
            if (!declaration.isPrivate()) {
                when (declaration) {
                    is KtProperty -> result.appendProperty(declaration)
                    is KtNamedFunction -> result.appendFunction(declaration)
                }
            }
        }

        result.append("}")

        return result.toString()
    }

    /**
     * Produces an unindented signature with no trailing newline, and trimEnd drops any trailing
     * whitespace.
     */
    private fun KtNamedFunction.toSnippet() =
        buildString {
            appendFunction(this@toSnippet, false)
        }.trimEnd()

    /**
     * A missing or blank modifier list adds nothing. Otherwise its text is added followed by one
     * space, e.g. "open ".
     */
    private fun StringBuilder.appendModifiers(modifierList: KtModifierList?) {
        modifierList
            ?.text
            ?.takeIf { it.isNotBlank() }
            ?.let { append(it).append(" ") }
    }

    private fun StringBuilder.appendPsiText(element: PsiElement?) {
        element?.text?.let { append(it) }
    }

    /**
     * Only explicitly written types are shown, so a property with an inferred type gets no ": ..."
     * part.
     */
    private fun StringBuilder.appendTypeReference(typeReference: KtTypeReference?) {
        typeReference
            ?.text
            ?.let { append(": ").append(it) }
    }

    private fun StringBuilder.appendProperty(property: KtProperty) {
        append(INDENT)
        appendModifiers(property.modifierList)
        append(if (property.isVar) "var " else "val ")
        append(property.name ?: "")
        appendTypeReference(property.typeReference)
        append("\n")
    }

    /**
     * indent is true for members inside a class body, each on its own line, and false for a
     * standalone top-level snippet. Type parameters go before the name, e.g. "fun <T> pick(a: T):
     * T".
     */
    private fun StringBuilder.appendFunction(
        function: KtNamedFunction,
        indent: Boolean = true,
    ) {
        if (indent) {
            append(INDENT)
        }
        appendModifiers(function.modifierList)
        append("fun ")

        function.typeParameterList
            ?.text
            ?.also { text ->
                append(text).append(" ")
            }
        append(function.name ?: "")
        appendPsiText(function.valueParameterList)
        appendTypeReference(function.typeReference)
        if (indent) {
            append("\n")
        }
    }

    /**
     * Returns the visitor's count of visited elements, which the caller adds up into
     * totalVisitedElements for the log line.
     */
    private fun PsiElement.visitRecursively(consumer: (PsiElement) -> Boolean): Long {
        val visitor = KotlinRecursiveReferenceVisitor(consumer)
        this.accept(visitor)
        return visitor.visitedElements
    }

    /**
     * Checks whether a language with the ID "kotlin" is registered in the IDE.
     */
    private fun isKotlinAvailable(): Boolean = Language.findLanguageByID("kotlin") != null

    private fun isKotlinAvailable(psiFile: PsiFile) = isKotlinAvailable() && KotlinPsiHelper.isKotlinFileWithReferences(psiFile)

    /** A list to collect results of file visitors. */
    private class LimitedList(
        val limit: Int,
    ) {
        private val list = ArrayList<Pair<VirtualFile, String>>()
        val size get() = list.size

        fun asList(): List<Pair<VirtualFile, String>> = list

        /**
         * Add a result.
         *
         * @return
         * <dl>
         * <dt>`true`</dt>
         * <dd>continue scanning (the limit is not reached).
         * <dt>`false`</dt>
         * <dd>stop scanning (enough snippets were accumulated).
         * </dl>
         */
        fun add(
            file: VirtualFile,
            snippet: String,
        ): Boolean {
            // Empty snippets are dropped, and once the list is full any further adds are ignored.
            if (snippet.isNotEmpty() && list.size < limit) {
                list.add(file to snippet)
            }
            // Returns true only while room remains. For example, with a limit of 3 the third
            // stored snippet makes this return false.
            return list.size < limit
        }
    }

    companion object {
        private const val MAX_LINES_COUNT = 50
        private const val INDENT = "    "
        private val logger = Logger.getInstance(KotlinPsiSnippetsHandler::class.java)
    }
}
