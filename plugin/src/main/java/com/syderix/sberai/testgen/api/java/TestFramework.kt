package com.syderix.sberai.testgen.api.java

import com.syderix.sberai.testgen.api.SearchBy

/** Java test frameworks; the first whose library the project has is used, so JUnit 5 precedes JUnit 4. */
enum class TestFramework(val label: String, override val searchBy: String) : SearchBy {
    JUNIT5("JUnit5", "junit-jupiter"),
    JUNIT4("JUnit4", "junit"),
    TESTNG("TestNG", "testng"),
}
