/*
 * Stores per-repository inclusion state as JSON and answers which recorded commit hashes are
 * ancestors of a given commit. Each git root maps to one file named from a shortened hash of its
 * path, so load and save for a root use the same file. load never throws, and buildAncestorCache
 * checks every recorded hash through one shared RevWalk.
 */
package com.syderix.sberai.metrics.commitcontrib

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.syderix.sberai.client.util.ObjectMapperUtils
import com.syderix.sberai.util.CacheFileUtils
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import java.nio.file.Files
import java.nio.file.Path

class EventInclusionStateManager(
    private val project: Project
) {

    companion object {
        private val log = Logger.getInstance(EventInclusionStateManager::class.java)
    }

    private val mapper: ObjectMapper = ObjectMapperUtils.getInstance()

    fun load(gitRootPath: String): EventInclusionState {
        val statePath = inclusionStatePath(gitRootPath)
        // Any failure, including a file that fails to deserialize, is logged and turned into an
        // empty state instead of reaching the caller.
        return try {
            val file = CacheFileUtils.resolveFile(project, statePath.toString())
            if (Files.exists(file)) {
                mapper.readValue(file.toFile(), EventInclusionState::class.java)
            } else {
                EventInclusionState()
            }
        } catch (e: Exception) {
            log.warn("Failed to load event inclusion state for $gitRootPath", e)
            EventInclusionState()
        }
    }

    fun save(gitRootPath: String, state: EventInclusionState) {
        val statePath = inclusionStatePath(gitRootPath)
        CacheFileUtils.saveState(project, statePath.toString(), state)
    }

    fun buildAncestorCache(
        inclusionState: EventInclusionState,
        parentHash: String,
        repo: Repository
    ): Map<String, Boolean> {
        // Hashes shared by several events collapse here so each is checked once; with none, the
        // repository is never opened.
        val allHashes = inclusionState.events.values.flatMap { it.fullyIncludedByCommitHashes }.toSet()
        if (allHashes.isEmpty()) return emptyMap()

        val cache = mutableMapOf<String, Boolean>()
        RevWalk(repo).use { revWalk ->
            val descendant = try {
                revWalk.parseCommit(ObjectId.fromString(parentHash))
            } catch (e: Exception) {
                log.debug("Failed to parse parent commit $parentHash: ${e.message}")
                // An unparsable parent makes the whole result empty rather than a map of false
                // entries.
                return emptyMap()
            }
            for (hash in allHashes) {
                try {
                    val ancestor = revWalk.parseCommit(ObjectId.fromString(hash))
                    // isMergedInto is true when ancestor is reachable from descendant, including
                    // when both are the same commit.
                    cache[hash] = revWalk.isMergedInto(ancestor, descendant)
                } catch (e: Exception) {
                    log.debug("Failed ancestor check for $hash: ${e.message}")
                    // A malformed hash, or one missing from this repository, counts as not an
                    // ancestor.
                    cache[hash] = false
                }
            }
        }
        return cache
    }

    private fun inclusionStatePath(gitRootPath: String): Path {
        // Twelve hex characters of the SHA-256 digest keep the directory name short while still
        // separating roots.
        val rootHash = LineNormalizer.hash(gitRootPath).take(12)
        return Path.of("commit-scan", rootHash, "event-inclusion-state.json")
    }
}
