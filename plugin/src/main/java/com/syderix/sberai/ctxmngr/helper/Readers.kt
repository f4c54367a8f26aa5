/*
 * Runs a breadth-first search over each root in turn, sharing one maxFiles quota across all roots
 * and passing each found path to the consumer.
 */
package com.syderix.sberai.ctxmngr.helper

import com.syderix.sberai.ctxmngr.filereader.FileReader
import java.nio.file.Path

class Readers(roots: List<Path>, private val useLocalGitIgnore: Boolean = true) {
    private val readers = roots.map(::newReader)

    fun findAll(maxFiles: Int, consumer: (Path) -> Unit) {
        var count = 0
        readers.forEach { r ->
            val f = maxFiles - count
            if (f > 0) {
                r.searchBreadthFirst(f) {
                    consumer(it)
                    count++
                }

            }
        }
    }

    private fun newReader(path: Path): FileReader = FileReader(path, useLocalGitIgnore)
}
