/*
 * Records one code-completion lookup: the code around the caret, the items offered with their
 * probability and flags, the file, the language and which source the user chose. All fields are
 * mutable and extension() reads them when called, so values set after construction, such as type,
 * are in the map.
 */
package com.syderix.sberai.service.logging.model.event.call

import com.syderix.sberai.service.logging.model.event.BasePluginEvent
import java.util.LinkedHashMap
import java.util.UUID

class LookupPluginEvent(
    uuid: UUID?,
    var context: String? = null,
    var postContext: String? = null,
    var lookupItems: List<LookupItemInfo> = listOf(),
    var filename: String? = null,
    var language: String? = null,
    var userChoice: UserChoice = UserChoice.NOTHING,
) : BasePluginEvent<Map<String, Any?>>(uuid) {
    /**
     * Not a constructor argument, so it stays null unless set afterwards, and the map then holds a
     * null type.
     */
    var type: LookupEventType? = null

    enum class LookupEventType { LOOKUP_ITEM_SELECTED, LOOKUP_CANCELED, INLINE_SELECTED }

    enum class UserChoice { NOTHING, TELLAVAN, IDE }

    data class LookupItemInfo(
        val index: Int,
        val lookupString: String,
        val selected: Boolean,
        val tellaVan: Boolean,
        val probability: Double,
    )

    /**
     * LinkedHashMap keeps insertion order, so type is the first key; null values stay in the map
     * as keys.
     */
    override fun extension(): Map<String, Any?> {
        return LinkedHashMap<String, Any?>().apply {
            put("type", type)
            put("context", context)
            put("postContext", postContext)
            put("lookupItems", lookupItems)
            put("filename", filename)
            put("language", language)
            put("userChoice", userChoice)
        }
    }
}
