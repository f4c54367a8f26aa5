package com.syderix.sberai.agent.services

import java.nio.file.FileSystems
import java.nio.file.PathMatcher
import java.nio.file.Paths

class GlobPatternMatcher(pattern: String) {
    private val matchers: List<PathMatcher> = buildSet { addAll(expandAllPatterns(pattern)) }.map { 
        FileSystems.getDefault().getPathMatcher("glob:$it") 
    }

    private fun expandAllPatterns(pattern: String): Set<String> {
        val results = mutableSetOf<String>()
        val toProcess = mutableListOf(pattern)
        val processed = mutableSetOf<String>()

        while (toProcess.isNotEmpty()) {
            val current = toProcess.removeAt(0)
            // Each variant is expanded once, and every expansion shortens the pattern, so the
            // queue always empties.
            if (current in processed) continue
            processed.add(current)
            results.add(current)

            // Rule: "**/" at start can match zero directories
            if (current.startsWith("**/") && current.length > 3) {
                toProcess.add(current.substring(3))
            }

            // Rule: "/**/" can match zero or more directories.
            // For "a/**/b" we want both "a/**/b" and "a/b", so every combination of
            // occurrences collapsed to "/" is added; the glob itself handles one-or-more.
            if (current.contains("/**/")) {
                toProcess.addAll(expandDoubleStars(current))
            }
        }

        return results
    }

    private fun expandDoubleStars(pattern: String): Set<String> {
        val results = mutableSetOf<String>()
        expand(results, pattern)
        results.remove(pattern) // We already added it in the main loop
        return results
    }

    fun matches(relativePath: String): Boolean {
        // Paths.get throws InvalidPathException for a string the default file system rejects.
        val path = Paths.get(relativePath)
        return matchers.any { it.matches(path) }
    }
    
    private fun expand(results: MutableSet<String>, p: String, startIndex: Int = 0) {
        val index = p.indexOf("/**/", startIndex)
        if (index == -1) {
            results.add(p)
            return
        }
        
        // Path 1: keep this "/**/" and expand later occurrences
        expand(results, p, index + 4)
        
        // Path 2: collapse this "/**/" to "/" (zero directories)
        val modified = p.take(index) + "/" + p.substring(index + 4)
        // Restarts at 0 because collapsing shifts every later index.
        expand(results, modified, 0)
    }
}
