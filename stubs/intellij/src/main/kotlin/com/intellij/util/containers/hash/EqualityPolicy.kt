// Stand-in for the IntelliJ Platform: hashing and equality of an index's keys.
package com.intellij.util.containers.hash

interface EqualityPolicy<T> {
    fun getHashCode(value: T): Int
    fun isEqual(val1: T, val2: T): Boolean
}
