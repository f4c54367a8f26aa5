/*
 * Components whose text can be resized to a given font size.
 */
package com.syderix.sberai.widget.toolWindow.chat

interface HasFont {
    fun setFontSize(fontSize: Int)
}
