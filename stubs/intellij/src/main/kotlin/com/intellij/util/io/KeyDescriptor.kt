// Stand-in for the IntelliJ Platform: how a file-based index writes its keys and values to its storage.
// The stand-in keeps index data in memory, so it declares these for the plug-in's indexes to implement.
package com.intellij.util.io

import com.intellij.util.containers.hash.EqualityPolicy
import java.io.DataInput
import java.io.DataOutput

interface DataExternalizer<T> {
    fun save(out: DataOutput, value: T)
    fun read(input: DataInput): T
}

interface KeyDescriptor<T> : EqualityPolicy<T>, DataExternalizer<T>
