/*
 * Holds a dropdown entry's label and an optional description, which is null by default.
 */
package com.syderix.sberai.widget.toolWindow.chat.model

data class DropdownEntity(val label: String, val description: String? = null)
