// Stand-in for the IntelliJ Platform: indexing history events (none are sent: nothing is indexed).
package com.intellij.util.indexing.diagnostic

import com.intellij.util.messages.Topic

interface ProjectScanningHistory

interface ProjectDumbIndexingHistory

interface ProjectIndexingActivityHistoryListener {
    fun onStartedScanning(history: ProjectScanningHistory) {}
    fun onFinishedScanning(history: ProjectScanningHistory) {}
    fun onStartedDumbIndexing(history: ProjectDumbIndexingHistory) {}
    fun onFinishedDumbIndexing(history: ProjectDumbIndexingHistory) {}

    companion object {
        @JvmField val TOPIC = Topic(ProjectIndexingActivityHistoryListener::class.java)
    }
}
