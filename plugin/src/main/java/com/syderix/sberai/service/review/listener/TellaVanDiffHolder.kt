/*
 * Stores, on an IntelliJ Document's user data, the document it is compared against and the diff
 * fragments between them, and reads both back as a DiffModel. Instances come from the service
 * manager through getInstance.
 */
package com.syderix.sberai.service.review.listener

import com.intellij.diff.fragments.DiffFragment
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Key

@Service
class TellaVanDiffHolder {

    fun getDiffByDocument(document: Document): DiffModel? = document.getUserData(OTHER_DOCUMENT_KEY)?.let {
        // The inner return exits the whole function, so the result is null unless both keys were
        // set on this document.
        DiffModel(it, document.getUserData(DIFF_FRAGMENTS_KEY) ?: return null)
    }

    fun put(document: Document, otherDocument: Document, diffFragments: List<DiffFragment>) {
        document.putUserData(OTHER_DOCUMENT_KEY, otherDocument)
        document.putUserData(DIFF_FRAGMENTS_KEY, diffFragments)
    }

    data class DiffModel(val otherDocument: Document, val diffFragments: List<DiffFragment>)

    companion object {
        private val OTHER_DOCUMENT_KEY = Key.create<Document>("otherDocument")
        private val DIFF_FRAGMENTS_KEY = Key.create<List<DiffFragment>>("diffFragments")

        @JvmStatic
        fun getInstance(): TellaVanDiffHolder = ServiceManager.getService(TellaVanDiffHolder::class.java)
    }
}
