/*
 * Project-level service that builds a GitIgnoreMatcher for the project's working directory and
 * reuses it for ten seconds, so ignore-file edits show up within that window.
 */
package com.syderix.sberai.agent.services

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.syderix.sberai.util.PathUtils
import java.util.concurrent.atomic.AtomicReference

@Service(Service.Level.PROJECT)
class IgnoreServiceImpl(project: Project) : IgnoreService {
    private val projectPath = PathUtils.projectWorkingDir(project)
    
    private class CachedMatcher(val matcher: GitIgnoreMatcher, val createdAt: Long)
    private val cachedMatcher: AtomicReference<CachedMatcher> by lazy { 
        AtomicReference(createMatcher())
    }

    companion object {
        private const val CACHE_TTL_MS = 10_000L
    }

    /**
     * Example: a matcher created at time 0 is returned up to 9,999 ms, and the first call at
     * 10,000 ms or later builds a replacement. If another thread swaps one in first, compareAndSet
     * fails and the loop rereads.
     */
    override val matcher: GitIgnoreMatcher
        get() {
            while (true) {
                val current = cachedMatcher.get()
                if (System.currentTimeMillis() - current.createdAt < CACHE_TTL_MS) {
                    return current.matcher
                }
                val newMatcher = createMatcher()
                if (cachedMatcher.compareAndSet(current, newMatcher)) {
                    return newMatcher.matcher
                }
            }
        }

    override fun isIgnored(absolutePath: String): Boolean {
        return matcher.isIgnored(absolutePath)
    }

    private fun createMatcher(): CachedMatcher {
        return CachedMatcher(GitIgnoreMatcher(projectPath), System.currentTimeMillis())
    }
}
