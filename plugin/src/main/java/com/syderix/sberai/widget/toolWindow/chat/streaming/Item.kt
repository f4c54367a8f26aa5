/*
 * Pairs a chat message with its ChatRequestService.MessagePosition as one immutable data value.
 */
package com.syderix.sberai.widget.toolWindow.chat.streaming

import com.syderix.sberai.service.chat.ChatRequestService
import com.syderix.sberai.service.chat.model.ChatMessage

data class Item(val message: ChatMessage, val position: ChatRequestService.MessagePosition)
