/*
 * Implements a clickable panel that flips a boolean on each mouse click. A subclass persists the
 * new value and redraws its content, and the change is sent as telemetry. A subclass must call
 * initialize() from its own init block, because the abstract methods it calls depend on that
 * subclass's state. Any child component that covers the panel must go through addToggleListeners,
 * so that clicks on it also toggle and reach the focus listener.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.service.logging.model.telemetry.SettingTelemetryEventPayload
import com.syderix.sberai.service.logging.send
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent

/**
 * Абстрактные тоггл
 */
abstract class AbstractTogglePanel : BorderLayoutPanel() {
    /** Переключатель */
    protected var enabled: Boolean = false
        /**
         * Only the click handler and initialize() assign this; subclasses can only read it.
         */
        private set

    private val toggleBorder = TogglePanelBorder()
    /**
     * The focus listener gets the same border instance and this panel, so it acts on the border
     * actually installed below.
     */
    private val focusListener = TogglePanelFocusListener(toggleBorder, this)

    private val clickListener = object : MouseAdapter() {
        // Order matters: the state flips first, then the subclass persists it, then the content
        // and tooltip are refreshed from the new value, then the panel repaints. Telemetry carries
        // the old and new values as strings, for example "false" then "true".
        override fun mouseClicked(e: MouseEvent) {
            val oldValue = enabled
            enabled = !enabled
            onStateChanged(enabled)
            updateContent()
            repaint()
            // отправляем телеметрию
            oldValue.toString().let {
                send(
                    getTelemetryEventName(),
                    SettingTelemetryEventPayload(it, enabled.toString())
                )
            }
        }
    }

    init {
        cursor = Cursor(Cursor.HAND_CURSOR)
        border = toggleBorder
        isOpaque = false

        addMouseListener(focusListener)
        // These listeners cover only the panel's own surface; child components need
        // addToggleListeners.
        addMouseListener(clickListener)
    }

    protected fun initialize() {
        // The state is set before buildContent and updateContent run, so the first rendering
        // already matches the stored value.
        enabled = getInitialState()
        val content = buildContent()
        addToCenter(content)
        updateContent()
    }

    protected fun addToggleListeners(component: JComponent) {
        component.addMouseListener(focusListener)
        component.addMouseListener(clickListener)
    }

    /**
     * Получает начальное состояние
     *
     * @return начальное состояние
     */
    protected abstract fun getInitialState(): Boolean

    /**
     * Когда состояние изменено
     *
     * @param newState новое состояние
     */
    protected abstract fun onStateChanged(newState: Boolean)

    /**
     * Получает текст подсказки
     *
     * @return текст подсказки
     */
    protected abstract fun getTooltipText(): String

    /**
     * Имя события для телеметрии
     */
    protected abstract fun getTelemetryEventName(): String

    /**
     * Создает содержимое
     *
     * @return содержимое
     */
    protected abstract fun buildContent(): JComponent

    /**
     * Обновляет содержимое
     */
    protected abstract fun updateContent()
}
