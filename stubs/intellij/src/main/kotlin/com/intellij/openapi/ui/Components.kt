// Stand-in for the IntelliJ Platform: small Swing components of openapi.ui.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.event.ActionListener
import java.util.function.Supplier
import javax.swing.ComboBoxModel
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

open class ComboBox<E> : JComboBox<E> {
    constructor() : super()
    constructor(items: Array<E>) : super(items)
    constructor(model: ComboBoxModel<E>) : super(model)
}

/** A panel that is the product of a UI builder. */
open class DialogPanel(layout: java.awt.LayoutManager? = BorderLayout()) : JPanel(layout)

open class SimpleToolWindowPanel(val vertical: Boolean, borderless: Boolean) : JPanel(BorderLayout()) {
    constructor(vertical: Boolean) : this(vertical, false)

    var content: JComponent? = null
        private set
    var toolbar: JComponent? = null
        private set

    fun setContent(c: JComponent) {
        content?.let(::remove)
        content = c
        add(c, BorderLayout.CENTER)
        revalidate(); repaint()
    }

    fun setToolbar(c: JComponent?) {
        toolbar?.let(::remove)
        toolbar = c
        c?.let { add(it, if (vertical) BorderLayout.NORTH else BorderLayout.WEST) }
        revalidate(); repaint()
    }
}

/** A component with a browse button next to it. */
open class ComponentWithBrowseButton<C : JComponent>(val childComponent: C, browseActionListener: ActionListener?) : JPanel(BorderLayout()) {
    val button = JButton("…")

    init {
        add(childComponent, BorderLayout.CENTER)
        add(button, BorderLayout.EAST)
        browseActionListener?.let(button::addActionListener)
    }

    fun addActionListener(listener: ActionListener) = button.addActionListener(listener)

    fun addBrowseFolderListener(project: Project?, descriptor: FileChooserDescriptor, text: (com.intellij.openapi.vfs.VirtualFile) -> String) =
        addActionListener { FileChooser.chooseFiles(descriptor, project, null).firstOrNull()?.let { f -> (childComponent as? JTextComponent)?.text = text(f) } }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        childComponent.isEnabled = enabled
        button.isEnabled = enabled
    }
}

/** Validates a component with a supplier of [ValidationInfo]. */
class ComponentValidator(parentDisposable: Disposable) {
    private var validator: Supplier<out ValidationInfo?>? = null
    private var component: JComponent? = null
    private var info: ValidationInfo? = null

    init {
        Disposer.register(parentDisposable) { component?.putClientProperty(KEY, null) }
    }

    fun withValidator(validator: Supplier<out ValidationInfo?>): ComponentValidator = apply { this.validator = validator }

    fun installOn(component: JComponent): ComponentValidator = apply {
        this.component = component
        component.putClientProperty(KEY, this)
    }

    fun andRegisterOnDocumentListener(field: JTextComponent): ComponentValidator = apply {
        field.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = revalidate()
            override fun removeUpdate(e: DocumentEvent) = revalidate()
            override fun changedUpdate(e: DocumentEvent) = revalidate()
        })
    }

    fun getValidationInfo(): ValidationInfo? = validator?.get().also { info = it }

    fun revalidate() {
        // The message only goes into the component's tooltip, replacing any tooltip it had, where
        // the platform draws an error or warning outline and a popup beside the component.
        component?.toolTipText = getValidationInfo()?.message
    }

    companion object {
        private const val KEY = "standin.ComponentValidator"
        @JvmStatic fun getInstance(component: JComponent): java.util.Optional<ComponentValidator> =
            java.util.Optional.ofNullable(component.getClientProperty(KEY) as? ComponentValidator)
    }
}

/** A window that holds a component (for example a diff shown as a dialog). */
interface WindowWrapper : Disposable {
    val component: JComponent
    val window: java.awt.Window?
    fun show()
    fun close()
    override fun dispose() = close()
}
