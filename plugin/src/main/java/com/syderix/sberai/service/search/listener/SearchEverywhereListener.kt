/*
 * Holds at most one pending Search Everywhere query for the application and turns it into a logged
 * SearchEverywhereEvent. Opening the window stores the query with the flag false. Selecting a
 * result provided by the plugin logs the query with the flag true. clear logs any still-pending
 * query with the flag false.
 */
package com.syderix.sberai.service.search.listener

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.event.infra.SearchEverywhereEvent

@Service
class SearchEverywhereListener {

    private var searchEverywhereEvent: SearchEverywhereEvent? = null

    fun searchEverywhereWindowOpened(query: String) {
        searchEverywhereEvent = SearchEverywhereEvent(query, false)
    }

    fun searchResultProvidedByPluginSelected(query: String) {
        logSearchEverywhereEvent(SearchEverywhereEvent(query, true))
        // Dropping the pending query here keeps a later clear from logging the same search again
        // as unselected.
        searchEverywhereEvent = null
    }

    fun clear() {
        searchEverywhereEvent?.also {
            logSearchEverywhereEvent(SearchEverywhereEvent(it.query, false))
        }
        searchEverywhereEvent = null
    }

    private fun logSearchEverywhereEvent(event: SearchEverywhereEvent) {
        LoggingService.getInstance().log(event)
    }

    companion object {
        @JvmStatic
        fun getInstance(): SearchEverywhereListener =
            ApplicationManager.getApplication().getService(SearchEverywhereListener::class.java)
    }
}
