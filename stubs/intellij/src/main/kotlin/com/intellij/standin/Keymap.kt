// Stand-in for the IntelliJ Platform: the default keymap. A key pressed in a project window that an
// action of plugin.xml has as its `<keyboard-shortcut keymap="$default">` runs that action before the
// focused component sees the key, as the IDE's key dispatcher does, when the action's update leaves it enabled.
package com.intellij.standin

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.KeyStroke

object Keymap {
    private val installed = AtomicBoolean()

    /** Action ids by the first keystroke of their default-keymap shortcuts. */
    private val actionIds: Map<KeyStroke, String> by lazy {
        PluginXml.instance.actions.filter { it.tag == "action" && it["id"] != null }.flatMap { action ->
            action.children.filter { it.tag == "keyboard-shortcut" && it["keymap"] == "\$default" }
                .mapNotNull { it["first-keystroke"]?.let(KeyStroke::getKeyStroke) }
                .map { it to action["id"]!! }
        }.toMap()
    }

    fun install() {
        if (!installed.compareAndSet(false, true)) return
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { e ->
            val id = if (e.id == KeyEvent.KEY_PRESSED) actionIds[KeyStroke.getKeyStrokeForEvent(e)] else null
            id != null && perform(id, e)
        }
    }

    private fun perform(id: String, e: KeyEvent): Boolean {
        val action = ActionManager.getInstance().getAction(id)
        val event = AnActionEvent(e, UiData.dataContext(e.component), "keyboard shortcut", action.templatePresentation.clone(), ActionManager.getInstance(), e.modifiersEx)
        action.update(event)
        if (!event.presentation.isEnabled) return false
        action.actionPerformed(event)
        e.consume()
        return true
    }
}
