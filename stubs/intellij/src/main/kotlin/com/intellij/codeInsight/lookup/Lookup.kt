// Stand-in for the IntelliJ Platform: lookup (completion list) elements, listeners and the lookup manager.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.util.messages.Topic
import java.util.EventListener
import java.util.EventObject
import javax.swing.Icon

abstract class LookupElement {
    abstract val lookupString: String
    open val `object`: Any get() = this
    open val psiElement: PsiElement? get() = null
    open val allLookupStrings: Set<String> get() = setOf(lookupString)
    /**
     * These two fields exist only in this stub. Here the platform's PrioritizedLookupElement
     * writes its values straight into them.
     */
    var priority: Double = 0.0
    var explicitProximity: Int = 0
    open fun renderElement(presentation: LookupElementPresentation) { presentation.itemText = lookupString }
    open fun handleInsert(context: InsertionContext) {}
    override fun toString() = lookupString
}

class LookupElementPresentation {
    var itemText: String? = null
    var typeText: String? = null
    var tailText: String? = null
    var icon: Icon? = null
    var isTypeIconRightAligned = false
    var isItemTextBold = false
}

abstract class LookupElementRenderer<T : LookupElement> {
    abstract fun renderElement(element: T, presentation: LookupElementPresentation)
}

fun interface InsertHandler<T : LookupElement> {
    fun handleInsert(context: InsertionContext, item: T)
}

class LookupElementBuilder private constructor(
    override val lookupString: String,
    override val `object`: Any,
    private val renderer: LookupElementRenderer<LookupElement>?,
    private val insertHandler: InsertHandler<LookupElement>?,
) : LookupElement() {
    fun withRenderer(renderer: LookupElementRenderer<LookupElement>) = LookupElementBuilder(lookupString, `object`, renderer, insertHandler)
    fun withInsertHandler(handler: InsertHandler<LookupElement>) = LookupElementBuilder(lookupString, `object`, renderer, handler)
    override fun renderElement(presentation: LookupElementPresentation) =
        renderer?.renderElement(this, presentation) ?: super.renderElement(presentation)
    /**
     * With no insert handler, this stub puts lookupString into the document itself. In the
     * platform, the completion machinery has already inserted the text before handleInsert runs.
     */
    override fun handleInsert(context: InsertionContext) {
        insertHandler?.handleInsert(context, this)
            ?: context.document.replaceString(context.startOffset, context.tailOffset, lookupString)
    }

    companion object {
        @JvmStatic fun create(lookupString: String) = LookupElementBuilder(lookupString, lookupString, null, null)
        @JvmStatic fun create(lookupObject: Any, lookupString: String) = LookupElementBuilder(lookupString, lookupObject, null, null)
    }
}

interface Lookup {
    val editor: Editor
    val project: Project?
    val currentItem: LookupElement?
    val items: List<LookupElement>
    fun addLookupListener(listener: LookupListener)
    fun removeLookupListener(listener: LookupListener)
}

class LookupEvent @JvmOverloads constructor(val lookup: Lookup, val item: LookupElement?, val completionChar: Char = 0.toChar(), private val canceledExplicitly: Boolean = false) : EventObject(lookup) {
    fun isCanceledExplicitly(): Boolean = canceledExplicitly
}

interface LookupListener : EventListener {
    fun lookupShown(event: LookupEvent) {}
    fun beforeItemSelected(event: LookupEvent): Boolean = true
    fun itemSelected(event: LookupEvent) {}
    fun currentItemChanged(event: LookupEvent) {}
    fun lookupCanceled(event: LookupEvent) {}
}

interface LookupManagerListener : EventListener {
    fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?)

    companion object {
        @JvmField val TOPIC: Topic<LookupManagerListener> = Topic("LookupManagerListener", LookupManagerListener::class.java)
    }
}

/** The stand-in shows no completion popups, so there is never an active lookup. */
object LookupManager {
    @JvmStatic
    fun getActiveLookup(editor: Editor?): Lookup? = null
}
