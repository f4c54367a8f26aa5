/*
 * Callback interface told which context file was refused and the validator's reason for refusing
 * it.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.syderix.sberai.widget.toolWindow.chat.util.ImageAttachmentValidator
import java.util.EventListener

/**
 * Слушатель отклонения вложения.
 */
interface AttachmentRejectedListener : EventListener {
    fun onAttachmentRejected(file: ContextFile, rejection: ImageAttachmentValidator.Rejection)
}
