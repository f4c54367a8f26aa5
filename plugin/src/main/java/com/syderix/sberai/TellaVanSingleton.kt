/*
 * Application-level service that sets up the plugin's app-wide services once and wires up each
 * project on every call. ensureInitialized guards the app-wide setup with an atomic flag, then
 * always runs the per-project setup, which subscribes to settings-fetched and feature events under
 * a child of the root disposable. Settings fetches then drive notifications, update checks, skill
 * syncing, tool window refresh, auth checks, cache refreshes and indexing. Disposing the service
 * removes the plugin state listener and releases the root disposable, and with it every listener
 * registered against the root or its project children.
 */
package com.syderix.sberai

import com.intellij.ide.plugins.PluginInstaller
import com.intellij.ide.plugins.PluginStateManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEventMulticasterEx
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.syderix.sberai.ctxmngr.NativeContextManager
import com.syderix.sberai.lifecycle.TellaVanPluginStateListener
import com.syderix.sberai.lifecycle.plugin.TellaVanPluginDisposable
import com.syderix.sberai.lifecycle.plugin.PluginUpdateCheckService
import com.syderix.sberai.lifecycle.util.TellaVanToolWindows
import com.syderix.sberai.mcp.client.McpClientService
import com.syderix.sberai.metrics.commitcontrib.CommitAnalyzer
import com.syderix.sberai.metrics.gitai.GitAiAvailability
import com.syderix.sberai.metrics.gitai.GitAiCredentialsWriter
import com.syderix.sberai.notifications.TellaVanNotifications
import com.syderix.sberai.service.auth.AuthStateService
import com.syderix.sberai.service.inference.InferenceLoadCacheService
import com.syderix.sberai.service.limits.TokenLimitService
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.CertificateLoaderService
import com.syderix.sberai.service.settings.FeatureListener
import com.syderix.sberai.skills.service.BuiltInSkillsManager
import com.syderix.sberai.util.openapi.EditorUtils
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Service
internal class TellaVanSingleton(private val cs: CoroutineScope) : Disposable {

    /**
     * compareAndSet lets only the first ensureInitialized call run the app-wide setup, even when
     * several projects open at once; later calls skip straight to the project part.
     */
    private val appLevelServiceInitialized = AtomicBoolean(false)

    /**
     * Parent of every listener and per-project disposable created here; released in dispose.
     */
    private val disposable = Disposer.newDisposable("TellaVan root disposable")
    private val pluginStateListener = TellaVanPluginStateListener()

    fun ensureInitialized(project: Project) {
        if (appLevelServiceInitialized.compareAndSet(false, true))
            initAppLevelServices()
        // Runs on every call, so calling twice for one project registers its listeners twice.
        initProjectLevelServices(project)
    }

    override fun dispose() {
        // This listener was added through PluginInstaller rather than under the root disposable,
        // so it is removed explicitly.
        PluginStateManager.removeStateListener(pluginStateListener)
        Disposer.dispose(disposable)
    }

    private fun initAppLevelServices() {
        val appSettingsService = service<AppSettingsService>()
        // Two listeners on the same fetch: one presents notifications and starts the update check,
        // the other resyncs built-in skills; both go away with the root disposable.
        appSettingsService.addSettingsFetchedListener(false, disposable) {
            TellaVanNotifications.presentToUser()
            service<PluginUpdateCheckService>().start()
        }
        appSettingsService.addSettingsFetchedListener(disposable = disposable) {
            syncBuiltInSkills()
        }
        // The listeners are attached before the fetch starts, so its result reaches them.
        appSettingsService.fetchSettingsAsync()

        // Skills are synced at once without waiting for settings, and again by the listener above
        // after each fetch.
        syncBuiltInSkills()

        PluginInstaller.addStateListener(pluginStateListener)

        // Certificate loading runs in the service's coroutine scope, so this setup does not wait
        // for it.
        cs.launch {
            CertificateLoaderService.loadCertsAsync()
        }

        val multicaster = EditorFactory.getInstance().eventMulticaster
        // Focus tracking needs the extended multicaster; without it only a warning is logged and
        // no focus events reach EditorUtils.
        if (multicaster is EditorEventMulticasterEx)
            multicaster.addFocusChangeListener(FOCUS_CHANGE_LISTENER, disposable)
        else logger.warn("Failed to add focus listener to editor factory!")

        // Instantiate MCP client service.
        service<McpClientService>()

        // Called only so these instances exist from startup; the results are discarded.
        GitAiAvailability.getInstance()
        GitAiCredentialsWriter.getInstance()

        TellaVanPluginDisposable.getInstance()
    }

    /**
     * Runs the sync on a pooled thread and returns its Future, which no caller here waits on.
     */
    private fun syncBuiltInSkills(): Future<*> {
        return ApplicationManager.getApplication().executeOnPooledThread {
            BuiltInSkillsManager.syncBuiltInSkills()
        }
    }

    private fun initProjectLevelServices(project: Project) {
        val appSettingsService = service<AppSettingsService>()
        // Child of the root, so it is released when the project closes, through the registration
        // below, or when this service is disposed, whichever comes first.
        val projectDisposable = Disposer.newDisposable(disposable, "TellaVan project disposable")
        Disposer.register(project, Disposable { Disposer.dispose(projectDisposable) })
        // The listener is parented to a per-project disposable released with the project or the
        // root; the disposed check below guards callbacks already under way.
        appSettingsService.addSettingsFetchedListener(true, projectDisposable) {
            if (project.isDisposed)
                return@addSettingsFetchedListener

            updateTellaVanToolWindow(project)

            service<AuthStateService>().checkAuth(project)

            // Both limit caches are refreshed after each fetch, not only the first.
            project.service<InferenceLoadCacheService>().forceRefresh()
            service<TokenLimitService>().forceRefresh()

            // Indexing waits until the project leaves dumb mode; the project can close meanwhile,
            // hence the second disposed check.
            DumbService.getInstance(project).runWhenSmart {
                if (project.isDisposed)
                    return@runWhenSmart
                project.service<NativeContextManager>().startIndexing()
            }
        }
        // Feature changes for this project trigger a skill resync until the project disposable is
        // released.
        FeatureListener.subscribe(project, projectDisposable) { syncBuiltInSkills() }
        updateTellaVanToolWindow(project)
        project.service<CommitAnalyzer>()
        // Also started from the app-wide settings listener, so start can be called several times
        // in one session.
        service<PluginUpdateCheckService>().start()
    }

    private fun updateTellaVanToolWindow(project: Project) {
        // The update is queued through the tool window manager; any exception is logged rather
        // than propagated.
        ToolWindowManager.getInstance(project).invokeLater {
            try {
                TellaVanToolWindows.updateFor(project)
            } catch (e: Exception) {
                logger.warn("Failed to update tool windows!", e)
            }
        }
    }

    companion object {
        private val logger = Logger.getInstance(TellaVanSingleton::class.java)

        /**
         * One shared listener for all editors; editors without a backing file are ignored.
         */
        private val FOCUS_CHANGE_LISTENER: FocusChangeListener = object : FocusChangeListener {

            private fun file(editor: Editor): VirtualFile? {
                return FileDocumentManager.getInstance().getFile(editor.document)
            }

            override fun focusGained(editor: Editor) {
                file(editor)?.let { EditorUtils.focusGained(it) }
            }

            override fun focusLost(editor: Editor) {
                file(editor)?.let { EditorUtils.focusLost(it) }
            }

        }
    }
}
