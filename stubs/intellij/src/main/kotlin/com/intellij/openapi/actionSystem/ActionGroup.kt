// Stand-in for the IntelliJ Platform: action groups; a group declared in plugin.xml lists its children.
package com.intellij.openapi.actionSystem

import java.util.function.Supplier

abstract class ActionGroup() : AnAction() {
    var isPopup: Boolean = false

    constructor(text: String?, popup: Boolean) : this() {
        templatePresentation.text = text
        isPopup = popup
    }
    constructor(text: Supplier<String>, popup: Boolean) : this(text.get(), popup)

    abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

    override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup() : ActionGroup() {
    private val children = mutableListOf<AnAction>()

    constructor(text: String?, popup: Boolean) : this() {
        templatePresentation.text = text
        isPopup = popup
    }
    constructor(vararg actions: AnAction) : this() { children.addAll(actions) }
    constructor(actions: List<AnAction>) : this() { children.addAll(actions) }

    val childrenCount: Int get() = children.size

    /**
     * The platform rejects adding the same action twice, but here duplicates are kept and appear
     * twice in getChildren.
     */
    fun add(action: AnAction) { children.add(action) }
    fun addAll(actions: Collection<AnAction>) { children.addAll(actions) }
    fun addAll(vararg actions: AnAction) { children.addAll(actions) }
    fun addSeparator() { children.add(Separator()) }
    fun remove(action: AnAction) { children.remove(action) }
    fun removeAll() { children.clear() }

    override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()

    companion object {
        @JvmStatic
        fun createPopupGroup(name: Supplier<String>): DefaultActionGroup = DefaultActionGroup(name.get(), true)
    }
}
