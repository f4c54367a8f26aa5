package com.syderix.sberai.testgen.api

/** A framework found among the project's libraries by this lowercase part of a library name. */
interface SearchBy {
    val searchBy: String
}
