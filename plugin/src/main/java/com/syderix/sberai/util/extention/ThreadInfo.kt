/*
 * Appends java.lang.management.ThreadInfo snapshots to a caller's StringBuilder in a thread-dump
 * layout. The output holds a header, then stack frames marked with the lock waited on and the
 * monitors held, then held synchronizers, then blocked and waited statistics. The same truncated
 * frames can also become profiler event elements.
 */
package com.syderix.sberai.util.extention

import com.syderix.sberai.service.logging.model.event.ProfilerEvent
import java.lang.management.LockInfo
import java.lang.management.ThreadInfo

internal fun ThreadInfo.printHeaderTo(sb: StringBuilder) {
    sb.append("\"").append(threadName).append("\" ")
        .append(threadState)
    lockName?.let { lockName ->
        sb.append(" on ").append(lockName)
    }
    lockOwnerName?.also { lockOwnerName ->
        sb.append(" owned by \"").append(lockOwnerName)
            .append("\" Id=").append(lockOwnerId)
    }
    if (isSuspended) {
        sb.append(" (suspended)")
    }
    if (isInNative) {
        sb.append(" (in native)")
    }
}

/**
 * Prints frames 0 through upToElement inclusive, so upToElement must be below stackTrace.size. For
 * example, with upToElement 2 and 5 frames, it prints three frames, then "..." because i ends at
 * 3, which is less than 5.
 */
internal fun ThreadInfo.printStackTraceTo(upToElement: Int, sb: StringBuilder): Unit {
    var i = 0
    val stackTrace = this.stackTrace
    val state = threadState
    while (i <= upToElement) {
        val ste = stackTrace[i]
        sb.append("\tat ").append(ste.toString()).append('\n')
        // Only the top frame gets the blocked or waiting line, since that is where the thread is
        // parked.
        if (i == 0 && lockInfo != null) {
            when (state) {
                Thread.State.BLOCKED -> {
                    sb.append("\t-  blocked on ").append(lockInfo).append('\n')
                }

                Thread.State.WAITING, Thread.State.TIMED_WAITING
                -> {
                    sb.append("\t-  waiting on ").append(lockInfo).append('\n')
                }

                else -> {}
            }
        }

        // A monitor is printed under the frame whose index equals its lockedStackDepth. Monitors
        // acquired deeper than upToElement are not shown.
        lockedMonitors.forEach { mi ->
            if (mi.lockedStackDepth == i) {
                sb.append("\t-  locked ").append(mi).append('\n')
            }
        }
        i++
    }
    if (i < stackTrace.size) {
        sb.append("\t...").append('\n')
    }
}

/**
 * Keeps frames 0 through upToIndex. Unlike printStackTraceTo, an index past the end returns all
 * frames, and -1 returns an empty list.
 */
internal fun ThreadInfo.toProfiledStackElements(upToIndex: Int): List<ProfilerEvent.Companion.ProfiledStackElement> {
    return stackTrace.take(upToIndex + 1)
        .map { ProfilerEvent.Companion.ProfiledStackElement(it.toString()) }
}

internal fun ThreadInfo.printLocksTo(sb: StringBuilder) {
    val locks: Array<LockInfo> = lockedSynchronizers
    // Prints nothing when the snapshot holds no ownable synchronizers.
    if (locks.isEmpty()) {
        return
    }
    sb.append("\n\tNumber of locked synchronizers = ").append(locks.size)
        .append('\n')
    locks.forEach { li ->
        sb.append("\t- ").append(li)
            .append('\n')
    }
}

internal fun ThreadInfo.printContentionTo(sb: StringBuilder) {
    // The times are -1 when thread contention monitoring is disabled. The counts are always
    // present.
    sb.append('\n')
        .append("\tblocked ").append(blockedCount).append(" times, ")
        .append(blockedTime).append(" ms.\n")
        .append("\twaited ").append(waitedCount).append(" times, ")
        .append(waitedTime).append(" ms.")
}
