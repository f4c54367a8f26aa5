package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.pom.Navigatable

import javax.swing.Icon

/**
 * Elements to be rendered in the list
 */
interface ListItem {
    /**
     * Main text of the element
     */
    fun getTitle(): String

    /**
     * Secondary text shown after the title
     */
    fun getTail(): String

    /**
     * Element icon
     */
    fun getIcon(): Icon?

    /**
     * Element navigator.
     */
    fun getNavigatable(): Navigatable?
}
