// Stand-in for the IntelliJ Platform: a popup is a borderless window holding a component (logged when headless).
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.awt.RelativePoint
import java.awt.Component
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.SwingUtilities

open class JBPopup(open val content: JComponent) : Disposable {
    private var window: JWindow? = null
    private var requestFocus = true
    var cancelOnClickOutside = true
    val isVisible: Boolean get() = window?.isVisible == true
    var isDisposed: Boolean = false
        private set

    fun setRequestFocus(requestFocus: Boolean) { this.requestFocus = requestFocus }

    fun show(point: RelativePoint) = showAt(SwingUtilities.getWindowAncestor(point.component), point.screenPoint)
    fun showUnderneathOf(component: Component) = show(RelativePoint(component, Point(0, component.height)))
    fun showInCenterOf(component: Component) = show(RelativePoint(component, Point(component.width / 2, component.height / 2)))

    protected fun showAt(owner: Window?, screen: Point) {
        if (GraphicsEnvironment.isHeadless()) {
            log.info("popup: " + describe())
            return
        }
        beforeShow()
        val w = JWindow(owner)
        w.contentPane.add(content)
        w.pack()
        w.location = screen
        w.focusableWindowState = requestFocus
        // This stub closes the popup when its window loses focus, while the platform watches for
        // clicks outside the popup. A window made non-focusable by setRequestFocus(false) never
        // loses focus, so such a popup stays open.
        if (cancelOnClickOutside) w.addWindowFocusListener(object : WindowAdapter() {
            override fun windowLostFocus(e: WindowEvent) { cancel() }
        })
        window = w
        w.isVisible = true
    }

    protected open fun beforeShow() {}
    protected open fun describe(): String = content.toString()

    fun cancel() {
        window?.dispose()
        window = null
    }

    fun closeOk() = cancel()

    override fun dispose() {
        cancel()
        isDisposed = true
    }

    private companion object {
        val log = Logger.getInstance(JBPopup::class.java)
    }
}

abstract class ListPopup(content: JComponent) : JBPopup(content)

interface PopupStep<T> {
    fun onChosen(selectedValue: T, finalChoice: Boolean): PopupStep<*>?
    fun getTitle(): String? = null

    companion object {
        val FINAL_CHOICE: PopupStep<*>? = null
    }
}

interface ListPopupStep<T> : PopupStep<T> {
    fun getValues(): List<T>
    fun getTextFor(value: T): String = value.toString()
    fun getIconFor(value: T): javax.swing.Icon? = null
}

class ComponentPopupBuilder(private val content: JComponent) {
    private var requestFocus = true
    private var cancelOnClickOutside = true

    fun setRequestFocus(value: Boolean) = apply { requestFocus = value }
    /**
     * setFocusable, setShowShadow, setMovable and setResizable ignore their argument and return
     * the builder unchanged, while the platform builder applies each setting to the popup it
     * creates.
     */
    fun setFocusable(value: Boolean) = this
    fun setCancelOnClickOutside(value: Boolean) = apply { cancelOnClickOutside = value }
    fun setShowShadow(value: Boolean) = this
    fun setMovable(value: Boolean) = this
    fun setResizable(value: Boolean) = this
    fun createPopup(): JBPopup = JBPopup(content).also { it.setRequestFocus(requestFocus); it.cancelOnClickOutside = cancelOnClickOutside }
}

interface Balloon : Disposable {
    fun show(target: RelativePoint, position: Position)
    fun hide()
    override fun dispose() = hide()

    enum class Position { below, above, atLeft, atRight }
}

class BalloonBuilder(private val content: JComponent) {
    private var fadeoutTime = 0L
    private var hideOnClickOutside = true

    fun setFadeoutTime(ms: Long) = apply { fadeoutTime = ms }
    fun setHideOnClickOutside(value: Boolean) = apply { hideOnClickOutside = value }
    fun setHideOnKeyOutside(value: Boolean) = this

    fun createBalloon(): Balloon = object : Balloon {
        // Focus is never requested here, so hideOnClickOutside has no effect in this stub. The
        // balloon closes only through hide() or the fade-out timer, while a platform balloon also
        // hides on an outside click.
        private val popup = JBPopup(content).also { it.setRequestFocus(false); it.cancelOnClickOutside = hideOnClickOutside }
        override fun show(target: RelativePoint, position: Balloon.Position) {
            val p = target.point
            // Only the above position moves the balloon, lifting it by the content's preferred
            // height. Below, atLeft and atRight all show at the target point itself, while the
            // platform places the balloon on the named side.
            val at = if (position == Balloon.Position.above) java.awt.Point(p.x, p.y - content.preferredSize.height) else p
            popup.show(RelativePoint(target.component, at))
            if (fadeoutTime > 0) javax.swing.Timer(fadeoutTime.toInt()) { hide() }.apply { isRepeats = false }.start()
        }
        override fun hide() = popup.cancel()
    }
}
