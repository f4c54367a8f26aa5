// Stand-in for the IntelliJ Platform: top-level IDE facilities.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.standin.UiData
import com.intellij.util.messages.Topic
import java.awt.Component
import java.awt.Window
import javax.swing.MenuSelectionManager

interface AppLifecycleListener {
    fun appFrameCreated(commandLineArgs: List<String>) {}
    fun appStarted() {}
    fun appClosing() {}
    fun appWillBeClosed(isRestart: Boolean) {}

    companion object {
        @JvmField val TOPIC: Topic<AppLifecycleListener> = Topic("Application lifecycle notifications", AppLifecycleListener::class.java)
    }
}

open class DataManager {
    fun getDataContext(component: Component?): DataContext = UiData.dataContext(component)
    fun getDataContext(): DataContext = UiData.dataContext(java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner)

    companion object {
        private val instance = DataManager()
        @JvmStatic fun getInstance(): DataManager = instance
    }
}

class IdeEventQueue private constructor() {
    val popupManager: PopupManager = PopupManager()

    class PopupManager internal constructor() {
        fun isPopupActive(): Boolean = Window.getWindows().any { it.isVisible && it.type == Window.Type.POPUP }

        fun closeAllPopups(): Boolean {
            val active = isPopupActive() || MenuSelectionManager.defaultManager().selectedPath.isNotEmpty()
            MenuSelectionManager.defaultManager().clearSelectedPath()
            Window.getWindows().filter { it.isVisible && it.type == Window.Type.POPUP }.forEach { it.isVisible = false }
            return active
        }
    }

    companion object {
        private val instance = IdeEventQueue()
        @JvmStatic fun getInstance(): IdeEventQueue = instance
    }
}

object PowerSaveMode {
    /**
     * Comes only from -Dstandin.power.save (true only for "true", in any case), so it cannot
     * change during the run, unlike the platform's user toggle.
     */
    @JvmStatic fun isEnabled(): Boolean = java.lang.Boolean.getBoolean("standin.power.save")
}
