/*
 * On each project open, wires editor creation and focus listeners scoped to the project, refreshes
 * tool windows early and starts an asynchronous settings fetch. The first settings-fetched
 * callback is added before fetchSettingsAsync is called. It republishes the FeatureListener and
 * SettingsListener topics, which drive the feature and settings listeners. A post-startup activity
 * adds a second callback that starts NativeContextManager indexing. It does so only outside dumb
 * mode, and only when the context manager and BM25 completion flags are both set.
 */
package com.syderix.sberai.lifecycle

import com.intellij.ide.startup.StartupManagerEx
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEventMulticasterEx
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.wm.ToolWindowManager
import com.syderix.sberai.ctxmngr.NativeContextManager
import com.syderix.sberai.lifecycle.util.TellaVanToolWindows
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.FeatureListener
import com.syderix.sberai.service.settings.SettingsListener
import com.syderix.sberai.util.openapi.EditorUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Suppress("UnstableApiUsage")
internal class TellaVanProjectManagerListener : ProjectManagerListener {
    override fun projectOpened(project: Project) {
        val editorFactory = EditorFactory.getInstance()

        // Init a listener for the editor creation
        editorFactory.addEditorFactoryListener(TellaVanEditorListener(), project)

        // Initialize a focus listener for the editor
        val eventMulticaster = editorFactory.eventMulticaster
        // Focus listeners can be added only on the extended multicaster. With a plain multicaster,
        // focus tracking is skipped and a warning is logged.
        if (eventMulticaster is EditorEventMulticasterEx) {
            eventMulticaster.addFocusChangeListener(FOCUS_CHANGE_LISTENER, project)
        } else {
            logger.warn("Failed to add focus listener to editor factory!")
        }

        // Deferred until the tool window manager is set up. Any exception is caught, so a failed
        // refresh only logs a warning.
        ToolWindowManager.getInstance(project).invokeLater {
            try {
                // Early update of all tool windows
                TellaVanToolWindows.updateFor(project)
            } catch (e: Exception) {
                logger.warn("Failed to update tool windows!", e)
            }
        }

        val appSettingsService = service<AppSettingsService>()

        // Bound to project as its disposable. The isDisposed check covers a fetch that finishes
        // while the project is closing. FeatureListener is published before SettingsListener.
        appSettingsService.addSettingsFetchedListener(disposable = project) {
            if (project.isDisposed) {
                return@addSettingsFetchedListener
            }

            // Notify all listeners that settings have been fetched.
            project.messageBus.syncPublisher(FeatureListener.TOPIC).update()
            project.messageBus.syncPublisher(SettingsListener.TOPIC).update()
        }

        appSettingsService.fetchSettingsAsync()

        // The object is both a Runnable and DumbAware. Its run() registers another
        // settings-fetched callback bound to project.
        StartupManagerEx.getInstance(project)
            .registerPostStartupActivity(object : Runnable, StartupActivity.DumbAware {
                override fun run() {
                    appSettingsService.addSettingsFetchedListener(disposable = project) {
                        if (project.isDisposed) {
                            return@addSettingsFetchedListener
                        }

                        // runWhenSmart waits for dumb mode to end, so the flags are read and
                        // indexing is started only after IDE indexing finishes.
                        DumbService.getInstance(project).runWhenSmart {
                            // Start context manager indexing if it is enabled
                            if (AppSettingsState.isContextManagerEnabled && AppSettingsState.isCompletionRagBM25Enabled) {
                                val nativeContextManager = project.service<NativeContextManager>()
                                
                                nativeContextManager.startIndexing()
                            }
                        }
                    }
                }

                override fun runActivity(project: Project) {
                }
            })
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(TellaVanProjectManagerListener::class.java)

        /**
         * Shared by every project. It maps the focused editor to its virtual file and forwards it
         * to EditorUtils. Editors without a backing file are ignored.
         */
        private val FOCUS_CHANGE_LISTENER = object : FocusChangeListener {
            private fun file(editor: Editor) = FileDocumentManager.getInstance().getFile(editor.document)

            override fun focusGained(editor: Editor) {
                file(editor)?.let { EditorUtils.focusGained(it) }
            }

            override fun focusLost(editor: Editor) {
                file(editor)?.let { EditorUtils.focusLost(it) }
            }
        }
    }
}
