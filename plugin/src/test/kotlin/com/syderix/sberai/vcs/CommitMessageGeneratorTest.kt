/*
 * Drives the commit dialog's generate action against a fresh git repository. It checks the message
 * field after a full run, after a cancel, and after a cancel followed by a restart. Each test
 * stages a longer Calc.java and a new README.md on top of the committed file, and types a draft so
 * that a restore can be seen. The same action both starts and stops a run, so two performs in one
 * EDT task mean start, then stop. The end of a run is detected by polling the generator's
 * isRunning flag.
 */
package com.syderix.sberai.vcs

import com.intellij.standin.CommitDialog
import com.syderix.sberai.Standin
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals

/** The commit dialog's "Generate Commit Message" action against the backend stand-in's model. */
class CommitMessageGeneratorTest {
    /**
     * Each call starts a new application and repository, so the tests share no state.
     */
    private fun dialogWithStagedChanges(): Pair<CommitDialog, CommitMessageGenerator> {
        VcsIde.start()
        val (project, git) = VcsIde.openRepository()
        val dir = Path.of(project.basePath!!)
        // Adds four lines to the committed five-line file (a blank line and the three-line sub
        // method), which gives the expected "+4 -0".
        VcsIde.write(dir, "src/Calc.java", "class Calc {\n    int add(int a, int b) {\n        return a + b;\n    }\n\n    int sub(int a, int b) {\n        return a - b;\n    }\n}\n")
        VcsIde.write(dir, "README.md", "Calculator\n")
        // Stages both files, so the diff covers README.md as a new file and the change to
        // Calc.java.
        git.add().addFilepattern(".").call()
        val dialog = CommitDialog.forProject(project)!!
        dialog.commitMessage.setCommitMessage("my draft")
        return dialog to CommitMessageGenerator.getInstance(project)
    }

    @Test
    fun `generating fills the field with the model's message for the staged diff`() {
        val (dialog, generator) = dialogWithStagedChanges()
        val action = dialog.messageActions.single { it is GenerateCommitMessageAction }
        // perform runs on the EDT through invokeAndWait, as a button click would.
        SwingUtilities.invokeAndWait { dialog.perform(action) }
        Standin.await("generation ended") { true.takeIf { !generator.isRunning } }
        // The stand-in model answers a diff with "Update <files>" and each file's added/removed lines.
        assertEquals("Update README.md, Calc.java\n\n- README.md: +1 -0\n- src/Calc.java: +4 -0", dialog.commitMessage.comment)
    }

    @Test
    fun `cancelling before any text arrives restores the draft`() {
        val (dialog, generator) = dialogWithStagedChanges()
        val action = dialog.messageActions.single { it is GenerateCommitMessageAction }
        SwingUtilities.invokeAndWait {
            dialog.perform(action)
            dialog.perform(action) // the same button stops a running generation
        }
        Standin.await("generation ended") { true.takeIf { !generator.isRunning } }
        // A short pause so that anything written to the field just after isRunning turns false is
        // already there when it is checked.
        Thread.sleep(300)
        assertEquals("my draft", dialog.commitMessage.comment)
    }

    @Test
    fun `generating again right after a cancel runs to the end`() {
        val (dialog, generator) = dialogWithStagedChanges()
        val action = dialog.messageActions.single { it is GenerateCommitMessageAction }
        SwingUtilities.invokeAndWait { dialog.perform(action) }
        // Waits until streamed text has replaced the draft, so the stop below cancels a run that
        // has already written.
        Standin.await("generation started") { true.takeIf { dialog.commitMessage.comment != "my draft" } }
        SwingUtilities.invokeAndWait {
            dialog.perform(action) // stop
            dialog.perform(action) // and start again
        }
        Standin.await("generation ended") { true.takeIf { !generator.isRunning } }
        // The restarted run ends with the same full message as an uninterrupted one, with nothing
        // left from the stopped run.
        assertEquals("Update README.md, Calc.java\n\n- README.md: +1 -0\n- src/Calc.java: +4 -0", dialog.commitMessage.comment)
    }
}
