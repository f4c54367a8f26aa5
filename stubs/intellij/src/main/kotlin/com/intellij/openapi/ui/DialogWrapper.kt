// Stand-in for the IntelliJ Platform: a modal dialog with the subclass's center panel and OK/Cancel;
// when headless it is logged and closes as cancelled.
package com.intellij.openapi.ui

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.WindowManager
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel

abstract class DialogWrapper(private val project: Project?, canBeParent: Boolean = true) {
    var title: String? = null
    var exitCode: Int = CANCEL_EXIT_CODE
        private set
    val isOK: Boolean get() = exitCode == OK_EXIT_CODE
    private var center: JComponent? = null
    private var dialog: JDialog? = null
    private val okButton = JButton("OK")
    private val errorLabel = JLabel()

    constructor(project: Project?) : this(project, true)

    protected abstract fun createCenterPanel(): JComponent?
    protected open fun doValidate(): ValidationInfo? = null
    open fun getPreferredFocusedComponent(): JComponent? = null

    protected fun init() { center = createCenterPanel() }
    /**
     * Validates just once here; the platform keeps re-running doValidate while the dialog is open,
     * whereas this stub runs it again only when OK is pressed.
     */
    protected fun initValidation() { validateNow() }
    protected fun setOKActionEnabled(enabled: Boolean) { okButton.isEnabled = enabled }
    protected fun setOKButtonText(text: String) { okButton.text = text }

    private fun validateNow(): ValidationInfo? {
        val info = doValidate()
        errorLabel.text = info?.message ?: ""
        return info
    }

    protected open fun doOKAction() = close(OK_EXIT_CODE)
    open fun doCancelAction() = close(CANCEL_EXIT_CODE)

    fun close(exitCode: Int) {
        this.exitCode = exitCode
        dialog?.dispose()
        dialog = null
    }

    fun show() {
        if (GraphicsEnvironment.isHeadless()) {
            Logger.getInstance(DialogWrapper::class.java).info("dialog '$title' cannot be shown headless; cancelled")
            exitCode = CANCEL_EXIT_CODE
            return
        }
        val d = JDialog(WindowManager.getInstance().suggestParentWindow(project), title, java.awt.Dialog.ModalityType.APPLICATION_MODAL)
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(okButton.apply { actionListeners.forEach(::removeActionListener); addActionListener { if (validateNow() == null) doOKAction() } })
            add(JButton("Cancel").apply { addActionListener { doCancelAction() } })
        }
        d.contentPane = JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
            center?.let { add(it, BorderLayout.CENTER) }
            add(JPanel(BorderLayout()).apply { add(errorLabel, BorderLayout.CENTER); add(buttons, BorderLayout.EAST) }, BorderLayout.SOUTH)
        }
        d.rootPane.defaultButton = okButton
        d.pack()
        d.setLocationRelativeTo(d.owner)
        getPreferredFocusedComponent()?.let { c -> javax.swing.SwingUtilities.invokeLater { c.requestFocusInWindow() } }
        dialog = d
        exitCode = CANCEL_EXIT_CODE
        d.isVisible = true
    }

    fun showAndGet(): Boolean {
        show()
        return isOK
    }

    companion object {
        const val OK_EXIT_CODE = 0
        const val CANCEL_EXIT_CODE = 1
    }
}

class ValidationInfo(val message: String, val component: JComponent?) {
    constructor(message: String) : this(message, null)
}
