/*
 * Asks InstructiveService to explain the code selected in the current editor and shows the reply
 * in a dialog. The selection is wrapped in an instruction prompt and sent from a pooled thread, so
 * the UI thread does not wait for the reply. The reply is word-wrapped and then shown in a plain
 * message dialog posted back to the Swing event thread. Nothing happens when there is no editor or
 * no selection.
 */
package com.syderix.sberai.widget.action

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.UpdateInBackground
import com.intellij.openapi.application.ApplicationManager
import com.syderix.sberai.service.generation.instructive.InstructiveService

import javax.swing.JOptionPane
import javax.swing.SwingUtilities

import org.apache.commons.lang.WordUtils

class ExplainContextAction : AnAction(), UpdateInBackground {
    override fun actionPerformed(event: AnActionEvent) {
        val editor = event.getData(CommonDataKeys.EDITOR) ?: return
        // selectedText is null when nothing is selected, so the action stops before anything is
        // sent.
        val selectedCode = editor.selectionModel.selectedText ?: return

        // The reply is awaited on a pooled thread. The selected code sits between the code markers inside the
        // instruction tags.
        ApplicationManager.getApplication().executeOnPooledThread(Runnable {
        val explainedCode = InstructiveService.getInstance().processInstruction(
            "[INST] "
                    + "Объясни этот код последовательно:\n"
                    + "<|code|>\n" + selectedCode + "\n<|/code|>\n "
                    + "[/INST]\n"
        )
        // Wraps at 80 columns with "\n" as the line break; false means words longer than 80
        // characters are not split.
        val wrappedExplainedCode = WordUtils.wrap(explainedCode, 80, "\n", false)
        SwingUtilities.invokeLater {
            // With a null parent component, JOptionPane places the dialog relative to a default
            // frame rather than the IDE window.
            JOptionPane.showMessageDialog(
                null,
                wrappedExplainedCode,
                "Explained Code",
                JOptionPane.PLAIN_MESSAGE
            )
        }
        })
    }

    override fun update(e: AnActionEvent) {
        // The presentation change is queued on the application's event thread, not applied within
        // this update call, which UpdateInBackground may run off that thread.
        ApplicationManager.getApplication().invokeLater {
            e.presentation.isEnabledAndVisible = true
        }
    }
}
