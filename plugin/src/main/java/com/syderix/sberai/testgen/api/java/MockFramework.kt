package com.syderix.sberai.testgen.api.java

import com.syderix.sberai.testgen.api.SearchBy

/** Java mock frameworks; NONE (sent as no framework) is taken when the project has none of the others. */
enum class MockFramework(val label: String, override val searchBy: String) : SearchBy {
    MOCKITO("Mockito", "mockito"),
    EASYMOCK("EasyMock", "easymock"),
    NONE("None", "\u0000"),
}
