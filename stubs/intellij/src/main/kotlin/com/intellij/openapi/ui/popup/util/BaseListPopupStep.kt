// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.ui.popup.util

import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.PopupStep
import javax.swing.Icon

open class BaseListPopupStep<T>(private val title: String?, private val values: List<T>, private val icons: List<Icon?>? = null) : ListPopupStep<T> {
    override fun getTitle(): String? = title
    override fun getValues(): List<T> = values
    override fun getIconFor(value: T): Icon? = icons?.getOrNull(values.indexOf(value))
    override fun onChosen(selectedValue: T, finalChoice: Boolean): PopupStep<*>? = PopupStep.FINAL_CHOICE
}
