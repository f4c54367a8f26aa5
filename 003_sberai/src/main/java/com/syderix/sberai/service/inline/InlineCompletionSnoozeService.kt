/*
 * Lets the user pause inline autocompletions for one hour, or resume them early, for a single
 * project. The action flips a shared atomic flag through handleAction. When pausing, handleAction
 * also schedules resume on the application scheduler. Other code reads the flag through isSnoozed,
 * and update relabels the action from the same flag.
 */
package com.syderix.sberai.service.inline

import com.intellij.ide.actions.CopyAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@Service(Service.Level.PROJECT)
class InlineCompletionSnoozeService(val project: Project) {

	private val snoozed = AtomicBoolean(false)
	@Volatile private var future: ScheduledFuture<*>? = null
	val snoozeAction = object : CopyAction() {

		init {
			templatePresentation.text = TITLE_SNOOZE_1H
		}

		override fun actionPerformed(event: AnActionEvent) {
			if (!project.isDisposed) {
				handleAction(event, 1, TimeUnit.HOURS)
			}
		}

		override fun update(e: AnActionEvent) {
			e.presentation.text = if (snoozed.get()) TITLE_RESUME else TITLE_SNOOZE_1H
		}

	}

	val isSnoozed get() = snoozed.get()

	private fun resume() {
		snoozed.set(false)
	}

	/**
	 * Toggles the snoozed state; when snoozing, schedules an automatic resume after the given delay.
	 */
	private fun handleAction(
		@Suppress("UNUSED_PARAMETER") event: AnActionEvent,
		delay: Long,
		timeUnit: TimeUnit
	) {
		val shouldBeSnoozed = !snoozed.get()
		snoozed.setRelease(shouldBeSnoozed)
		// Any pending timer is cancelled without interrupting it, so a resume scheduled by an
		// earlier snooze cannot clear a newer snooze or outlive a manual resume.
		future?.cancel(false)
		future = null
		if (shouldBeSnoozed) {
			future = AppExecutorUtil.getAppScheduledExecutorService().schedule(this::resume, delay, timeUnit)
		}
	}

	companion object {
		private const val TITLE_SNOOZE_1H = "Disable Autocompletions (1h)"
		private const val TITLE_RESUME = "Resume Autocompletions"
	}

}
