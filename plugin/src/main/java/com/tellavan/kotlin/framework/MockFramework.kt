/*
 * Enumerates mock frameworks as SearchBy values, each carrying a label plus the searchBy string
 * that interface requires; NONE is its only constant.
 */
package com.tellavan.kotlin.framework

import com.syderix.sberai.testgen.api.SearchBy

enum class MockFramework(
    val label: String,
    override val searchBy: String,
) : SearchBy {
    NONE("", "");
}
