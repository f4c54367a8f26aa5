// Stand-in for the IntelliJ Platform: an action with a template presentation and optional shortcuts.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.Disposable
import com.intellij.standin.UiData
import java.awt.event.ActionEvent
import java.util.function.Supplier
import javax.swing.AbstractAction
import javax.swing.Icon
import javax.swing.JComponent

abstract class AnAction() {
    private val presentation = Presentation()

    constructor(text: String?) : this() { presentation.text = text }
    constructor(icon: Icon?) : this() { presentation.icon = icon }
    constructor(text: String?, description: String?, icon: Icon?) : this() {
        presentation.text = text
        presentation.description = description
        presentation.icon = icon
    }
    constructor(text: Supplier<String>, icon: Icon?) : this(text.get(), null, icon)
    constructor(text: Supplier<String>, description: Supplier<String>?, icon: Icon?) : this(text.get(), description?.get(), icon)

    @get:JvmName("templatePresentationValue")
    val templatePresentation: Presentation get() = presentation
    fun getTemplatePresentation(): Presentation = presentation
    val templateText: String? get() = presentation.text
    var shortcutSet: ShortcutSet = CustomShortcutSet()
    /**
     * This is false unless overridden, while the platform returns true for any action implementing
     * DumbAware.
     */
    open val isDumbAware: Boolean get() = false

    abstract fun actionPerformed(e: AnActionEvent)
    open fun update(e: AnActionEvent) {}
    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    fun registerCustomShortcutSet(shortcutSet: ShortcutSet, component: JComponent?) = registerCustomShortcutSet(shortcutSet, component, null)

    /**
     * Only the first keystroke of each shortcut is bound, and parentDisposable is ignored, so the
     * binding outlives it; the platform supports two-stroke shortcuts and unregisters them on
     * dispose.
     */
    fun registerCustomShortcutSet(shortcutSet: ShortcutSet, component: JComponent?, parentDisposable: Disposable?) {
        this.shortcutSet = shortcutSet
        component ?: return
        val key = "standin.action.${System.identityHashCode(this)}"
        for (s in shortcutSet.shortcuts) {
            val stroke = (s as? KeyboardShortcut)?.firstKeyStroke ?: continue
            component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(stroke, key)
        }
        component.actionMap.put(key, object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) { UiData.perform(this@AnAction, component, "keyboard shortcut") }
        })
    }

    override fun toString(): String = presentation.text ?: javaClass.name
}

enum class ActionUpdateThread { BGT, EDT }

interface UpdateInBackground

interface ActionPromoter {
    fun promote(actions: List<AnAction>, context: DataContext): List<AnAction> = actions
}

class Separator : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {}
}
