// Stand-in for the IntelliJ Platform: a one-document editor field whose provider offers completion variants.
package com.intellij.util.textCompletion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JPanel

interface TextCompletionProvider {
    fun getPrefix(text: String, offset: Int): String?
    fun fillCompletionVariants(parameters: CompletionParameters, prefix: String, result: CompletionResultSet)
    fun getAdvertisement(): String? = null
}

/**
 * The provider and the popup and hint flags are only stored; nothing attaches completion to the
 * editor here, unlike the platform field, which offers the provider's variants while the user
 * types.
 */
open class TextFieldWithCompletion @JvmOverloads constructor(
    val project: Project?,
    val provider: TextCompletionProvider,
    value: String,
    val isOneLineMode: Boolean,
    val autoPopup: Boolean,
    val forceAutoPopup: Boolean,
    val showHint: Boolean = false,
) : JPanel(BorderLayout()) {
    val document: Document = EditorFactory.getInstance().createDocument(value)
    private val settingsProviders = mutableListOf<(EditorEx) -> Unit>()
    var editor: EditorEx? = null
        private set
    private var inheritFont = false
    private var placeholder: CharSequence? = null

    val text: String get() = document.text

    open fun setText(text: String?) {
        document.setText(text.orEmpty())
    }

    /**
     * The flag is stored but never read here, unlike the platform field.
     */
    fun setFontInheritedFromLAF(b: Boolean) { inheritFont = b }

    fun setPlaceholder(text: CharSequence?) { placeholder = text; editor?.setPlaceholder(text) }

    fun addSettingsProvider(provider: (EditorEx) -> Unit) { settingsProviders.add(provider) }

    protected open fun setupBorder(editor: EditorEx) {}

    protected open fun createEditor(): EditorEx {
        val editor = EditorFactory.getInstance().createEditor(document, project) as EditorEx
        settingsProviders.forEach { it(editor) }
        editor.setPlaceholder(placeholder)
        setupBorder(editor)
        return editor
    }

    override fun addNotify() {
        super.addNotify()
        if (editor == null) {
            editor = createEditor().also { add(it.component, BorderLayout.CENTER) }
            revalidate()
        }
    }

    override fun removeNotify() {
        super.removeNotify()
        editor?.let {
            remove(it.component)
            EditorFactory.getInstance().releaseEditor(it)
        }
        editor = null
    }
}
