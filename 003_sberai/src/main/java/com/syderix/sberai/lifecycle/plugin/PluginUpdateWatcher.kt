/*
 * Periodically checks for a newer build of the plugin with id com.syderix.sberai.jarvis and,
 * depending on settings, either installs it or announces it. start schedules worker on the
 * application scheduled executor, with the first run immediately and each later run two hours
 * after the previous one finishes; stop cancels that schedule. Each run checks updatesAllowed,
 * then checkForUpdates, and passes any downloader found to installUpdate or to a new-version
 * notification. The single future field is the only state, and it makes repeated start calls
 * schedule only once.
 */
package com.syderix.sberai.lifecycle.plugin

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.updateSettings.impl.PluginDownloader
import com.intellij.openapi.updateSettings.impl.UpdateChecker
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.service.notification.update.NewVersionAvailableNotification
import com.syderix.sberai.service.notification.update.PluginUpdateInstalledNotification
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.provider.DevModeProvider
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.function.BiConsumer

@Service
class PluginUpdateWatcher {

  /**
   * Volatile because start, stop and the executor thread may touch it from different threads; null
   * means nothing is scheduled.
   */
  @Volatile
  private var future: ScheduledFuture<*>? = null

  private fun updatesAllowed(): Boolean {
    // Both the user setting and the dev-mode switch must be on; if either is off, every scheduled
    // run does nothing, but the schedule is not cancelled.
    return AppSettingsState.getInstance().searchForUpdates
           && service<DevModeProvider>().isUpdatesEnabled
  }

  private fun worker() {
    try {
      if (updatesAllowed()) {
        val installer = checkForUpdates()
        if (installer != null) {
          // With automatic updates off, the update is only announced and the user installs it from
          // the plugin settings.
          if (AppSettingsState.getInstance().automaticPluginUpdates) {
            installUpdate(installer)
          }
          else {
            createNewVersionAvailableNotification(installer).notify(null)
          }
        }
      }
    }
    catch (e: InterruptedException) {
      // Interruption is rethrown so it is not lost; every other failure, including checker errors,
      // is swallowed so later runs still happen.
      throw e
    }
    catch (_: Throwable) {
      // update check failures are ignored; the next scheduled run retries
    }
  }

  private fun startInternal() {
    // Prevents a second periodic task when start is called again.
    if (future == null) {
      future = AppExecutorUtil
        .getAppScheduledExecutorService()
        .scheduleWithFixedDelay(
          { worker() }, INITIAL_SCHEDULING_DELAY.toLong(), SCHEDULING_DELAY.toLong(), SCHEDULING_TIME_UNIT
        )
    }
  }

  private fun stopInternal() {
    // cancel(false) lets a check already in progress finish; clearing the field lets a later start
    // schedule afresh.
    future?.cancel(false)
    future = null
  }

  private fun checkForUpdates(): PluginDownloader? {
    // A null result from the checker is treated the same as no update.
    val results = UpdateChecker.getPluginUpdates() ?: return null
    return results.firstOrNull {
      it.id.idString == "com.syderix.sberai.jarvis"
    }
  }

  private fun installUpdate(installer: PluginDownloader) {
    try {
      // When preparation returns false, nothing is installed and no notification is shown.
      if (installer.prepareToInstall(EmptyProgressIndicator())) {
        // download plugin, then restart to install it
        installer.install()

        // * prompt user for IDE restart
        // * actions:
        //     - [Restart IDE] performs restart
        //     - [Disable automatic updates] sets setting, hides the notification popup
        val onRestartIDE = BiConsumer<AnActionEvent, Notification> { _, n ->
          ApplicationManager.getApplication().restart()
          n.expire()
        }
        val onDoNotShowAgain =
          BiConsumer<AnActionEvent, Notification> { _, n ->
            AppSettingsState.getInstance().searchForUpdates = false
            n.expire()
          }
        val notification = PluginUpdateInstalledNotification(installer.getPluginVersion(), onRestartIDE, onDoNotShowAgain)
        notification.notify(null)
      }
    }
    catch (e: Exception) {
      // Install failures are logged and not rethrown, so the worker run ends normally.
      Logger.getInstance(javaClass).warn("Error installing plugin update", e)
    }
  }

  private fun createNewVersionAvailableNotification(installer: PluginDownloader): Notification {
    val updatePluginAction = object : AnAction("Update") {
      override fun actionPerformed(e: AnActionEvent) {
        val project: Project? = e.project
        // Opens the plugin settings for the found descriptor, in the project of the clicked
        // notification when there is one.
        PluginManagerConfigurable.showPluginConfigurable(
          project, arrayOf<IdeaPluginDescriptor?>(installer.getDescriptor())
        )
      }
    }
    val onDoNotShowAgain =
      BiConsumer<AnActionEvent, Notification> { _, n ->
        AppSettingsState.getInstance().searchForUpdates = false
        n.expire()
      }
    return NewVersionAvailableNotification(
      installer.getPluginVersion(),
      updatePluginAction,
      onDoNotShowAgain
    )
  }

  companion object {
    private fun getInstance(): PluginUpdateWatcher =
      ApplicationManager.getApplication().getService(PluginUpdateWatcher::class.java)

    @JvmStatic
    fun start() {
      // Application-level service, so all projects share one watcher and one schedule.
      getInstance().startInternal()
    }

    @JvmStatic
    fun stop() {
      getInstance().stopInternal()
    }

    private const val INITIAL_SCHEDULING_DELAY = 0
    private const val SCHEDULING_DELAY = 2
    val SCHEDULING_TIME_UNIT: TimeUnit = TimeUnit.HOURS
  }
}
