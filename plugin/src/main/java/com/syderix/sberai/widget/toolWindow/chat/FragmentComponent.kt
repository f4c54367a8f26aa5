/*
 * Chat fragment view that can be refreshed in place with new content.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.syderix.sberai.client.chat.model.MessageFragment

interface FragmentComponent : HasFont {
    fun update(fragment: MessageFragment)
}
