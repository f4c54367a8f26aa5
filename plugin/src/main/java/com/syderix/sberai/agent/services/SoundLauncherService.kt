/*
 * Plays the agent's notification sounds in a project for three events: approval requested, task
 * finished and error. playSound reads the configured path for the event from the application-level
 * AgentSettings on each call. A non-empty path that differs from the bundled default name is
 * played as a file from disk. Otherwise the classpath resource with that default name is played.
 * Both routes hand UIUtil.playSoundFromStream a supplier that opens a fresh stream. SoundType only
 * supplies localized titles for the choices, and playSound does not consult it.
 */
package com.syderix.sberai.agent.services

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.agent.settings.AgentSettings
import com.syderix.sberai.widget.TellaVanBundle
import java.io.File

@Service(Service.Level.PROJECT)
class SoundLauncherService(private val project: Project) : Disposable {

    companion object {
        /**
         * Each default name serves two purposes. It is a resource name looked up from the class
         * loader root, and it is the value playSound compares the setting against when choosing
         * the bundled sound.
         */
        val DEFAULT_PATH_SOUND_AGENT_TOOL_APPROVAL_REQUESTED = "tellavan_need_approve.wav"
        val DEFAULT_PATH_SOUND_AGENT_TASK_FINISHED = "tellavan_done.wav"
        val DEFAULT_PATH_SOUND_AGENT_WITH_ERROR = "tellavan_error.wav"

        fun getInstance(project: Project): SoundLauncherService = project.getService(
            SoundLauncherService::class.java
        )
    }

    private val logger: Logger = Logger.getInstance(SoundLauncherService::class.java)

    /**
     * id is a bundle key. title resolves it through TellaVanBundle on every read rather than once.
     */
    enum class SoundType(private val id: String) {
        SYSTEM_DEFAULT("giga.code.agent.notifications.sound.enum.default"),
        UPLOAD_CUSTOM("giga.code.agent.notifications.sound.enum.upload"),
        CUSTOM("giga.code.agent.notifications.sound.enum.custom");

        val title: String
            get() = TellaVanBundle.message(id)

        companion object {
            // Titles come back in enum declaration order, so a list index matches the entry's
            // ordinal.
            fun getTitles(): List<String> = entries.map { it.title }.toList()
        }
    }

    /**
     * A sound is played only if the path names an existing regular file. A missing path or a
     * directory is skipped silently, with no fallback to the bundled sound.
     */
    private fun playSoundFromFile(resource: String) {
        val soundFile = File(resource)
        if (soundFile.isFile && soundFile.exists()) {
            val soundURL = soundFile.toURI().toURL()
            // The supplier opens a new stream from the URL each time it is invoked, instead of
            // holding one open.
            UIUtil.playSoundFromStream { soundURL.openStream() }
        }
    }
    /**
     * Unlike a bad file path, a missing resource is not skipped: checkNotNull throws
     * IllegalStateException before playback starts.
     */
    fun playSoundFromResource(resource: String) {
        // Fails if the bundled sound resource is missing
        checkNotNull(SoundLauncherService::class.java.classLoader.getResource(resource))

        UIUtil.playSoundFromStream {
            SoundLauncherService::class.java.classLoader.getResourceAsStream(resource)
        }
    }

    enum class NotificationSound {
        REQUESTED,
        FINISHED,
        ERROR
    }

    fun playSound(
        notificationSound: NotificationSound, // requested | finished | with error
    ) {
        // For example, with FINISHED and the setting "/sounds/ding.wav", that file is played. With
        // "" or "tellavan_done.wav", the bundled tellavan_done.wav resource is played instead.
        when (notificationSound) {
            NotificationSound.REQUESTED -> {
                // Because settings are read on each call, a changed path applies to the next sound
                // without recreating the service.
                val soundPath = ApplicationManager.getApplication().service<AgentSettings>().pathSoundAgentToolApprovalRequested
                if (soundPath.isNotEmpty() && DEFAULT_PATH_SOUND_AGENT_TOOL_APPROVAL_REQUESTED != soundPath) {
                    playSoundFromFile(soundPath)
                } else {
                    playSoundFromResource(DEFAULT_PATH_SOUND_AGENT_TOOL_APPROVAL_REQUESTED)
                }
            }
            NotificationSound.FINISHED -> {
                val soundPath = ApplicationManager.getApplication().service<AgentSettings>().pathSoundAgentTaskFinished
                if (soundPath.isNotEmpty() && DEFAULT_PATH_SOUND_AGENT_TASK_FINISHED != soundPath) {
                    playSoundFromFile(soundPath)
                } else {
                    playSoundFromResource(DEFAULT_PATH_SOUND_AGENT_TASK_FINISHED)
                }
            }
            NotificationSound.ERROR -> {
                val soundPath = ApplicationManager.getApplication().service<AgentSettings>().pathSoundAgentWithError
                if (soundPath.isNotEmpty() && DEFAULT_PATH_SOUND_AGENT_WITH_ERROR != soundPath) {
                    playSoundFromFile(soundPath)
                } else {
                    playSoundFromResource(DEFAULT_PATH_SOUND_AGENT_WITH_ERROR)
                }
            }
        }
    }

    /**
     * Only logs the disposal, because the service holds no stream or other resource to release.
     */
    override fun dispose() {
        try {
            logger.info("Disposed")
        } catch (ex: Exception) {
            logger.warn("Failed to dispose!", ex)
        }
    }
}
