// Stand-in for the IntelliJ Platform: code completion contributors and their parameters; the stand-in shows no completion popup.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.ProcessingContext

enum class CompletionType { BASIC, SMART, CLASS_NAME }

class CompletionParameters(
    val position: PsiElement,
    val originalFile: PsiFile,
    val completionType: CompletionType,
    val offset: Int,
    val invocationCount: Int,
    val editor: Editor,
) {
    val isAutoPopup: Boolean get() = invocationCount == 0
}

open class PrefixMatcher(val prefix: String) {
    /**
     * Matches only when the name starts with the prefix, ignoring case, unlike the platform's
     * camel-hump matcher, which also accepts abbreviated fragments.
     */
    open fun prefixMatches(name: String): Boolean = name.startsWith(prefix, ignoreCase = true)
    open fun cloneWithPrefix(prefix: String): PrefixMatcher = PrefixMatcher(prefix)
}

/** Collects the variants offered for a prefix. */
open class CompletionResultSet(val prefixMatcher: PrefixMatcher, private val sink: MutableList<LookupElement> = mutableListOf()) {
    private var stopped = false
    val isStopped: Boolean get() = stopped
    val elements: List<LookupElement> get() = sink

    open fun addElement(element: LookupElement) {
        if (!stopped && prefixMatcher.prefixMatches(element.lookupString)) sink.add(element)
    }
    fun addAllElements(elements: Iterable<LookupElement>) = elements.forEach(::addElement)
    open fun withPrefixMatcher(prefix: String): CompletionResultSet = CompletionResultSet(prefixMatcher.cloneWithPrefix(prefix), sink)
    open fun withPrefixMatcher(matcher: PrefixMatcher): CompletionResultSet = CompletionResultSet(matcher, sink)
    fun stopHere() { stopped = true }
    /**
     * Does nothing in this stub, whereas in the platform this makes completion restart whenever
     * the typed prefix changes.
     */
    fun restartCompletionOnAnyPrefixChange() {}
}

abstract class CompletionProvider<V : CompletionParameters> {
    protected abstract fun addCompletions(parameters: V, context: ProcessingContext, result: CompletionResultSet)
    fun addCompletionVariants(parameters: V, context: ProcessingContext, result: CompletionResultSet) = addCompletions(parameters, context, result)
}

/** [place] is the pattern the platform matches the completion position against; the stand-in offers every provider. */
abstract class CompletionContributor {
    private val providers = mutableListOf<Pair<CompletionType?, CompletionProvider<CompletionParameters>>>()

    fun extend(type: CompletionType?, place: Any, provider: CompletionProvider<CompletionParameters>) {
        providers.add(type to provider)
    }

    open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
        for ((type, provider) in providers) {
            if (result.isStopped) return
            if (type == null || type == parameters.completionType) provider.addCompletionVariants(parameters, ProcessingContext(), result)
        }
    }
}

class InsertionContext(val editor: Editor, val file: PsiFile, var startOffset: Int, var tailOffset: Int) {
    val document: Document get() = editor.document
    val project get() = file.project
}

object PrioritizedLookupElement {
    /**
     * Writes the priority into the given element and returns that same element, while the platform
     * returns a new wrapper around it.
     */
    @JvmStatic
    fun withPriority(element: LookupElement, priority: Double): LookupElement = element.also { it.priority = priority }

    @JvmStatic
    fun withExplicitProximity(element: LookupElement, explicitProximity: Int): LookupElement = element.also { it.explicitProximity = explicitProximity }
}
