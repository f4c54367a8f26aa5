package com.syderix.sberai.metrics.commitcontrib

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.client.util.ObjectMapperUtils
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.CacheFileUtils
import com.syderix.sberai.util.openapi.PluginUtils
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.eclipse.jgit.diff.DiffAlgorithm
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Ref
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevSort
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.AbstractTreeIterator
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.EmptyTreeIterator
import org.eclipse.jgit.util.io.DisabledOutputStream

/**
 * Background service that periodically scans git repos for new commits by the current user
 * and matches their added lines against [AiChangeEventLogService] to determine how much
 * AI-attributed code went into each commit.
 *
 * Scans every minute. On first activation for a repo, only future commits are processed
 * (current branch heads are recorded as baseline to avoid retroactive analysis of old history).
 *
 * Handles all commit types except merge commits (which have no meaningful single-parent diff).
 */
@Service(Service.Level.PROJECT)
class CommitAnalyzer(private val project: Project) : Disposable {

    companion object {
        private val log = Logger.getInstance(CommitAnalyzer::class.java)

        private val MATCH_PRIORITY = listOf(
            AiChangeSource.AGENT,
            AiChangeSource.INLINE_CHAT,
            AiChangeSource.ASK,
        )

        private const val MAX_TRIVIAL_ANCHOR_DISTANCE = 3
        private const val INCLUSION_PRUNE_INTERVAL_MS = 24 * 60 * 60 * 1000L

        /**
         * Git similarity index for rename detection (0-100).
         */
        private const val GIT_RENAME_SCORE = 50

        /**
         * Analyzer version recorded in every [CommitAiContribution].
         */
        const val ANALYZER_VERSION: Int = 2

        /**
         * Analyzes a single commit's AI contribution.
         *
         * @param inclusionState global inclusion/exclusion state for AI change events
         * @param ancestorCacheByParent pre-computed ancestor exclusion caches keyed by parent commit hash
         */
        internal fun analyzeCommitContribution(
            repo: Repository,
            commit: RevCommit,
            aiEvents: List<AiChangeEvent>,
            inclusionState: EventInclusionState = EventInclusionState(),
            ancestorCacheByParent: Map<String, Map<String, Boolean>> = emptyMap(),
        ): CommitAiContribution {
            // commitTime is in epoch seconds and event timestamps are in milliseconds; for
            // example, 1_700_000_000 s becomes 1_700_000_000_000 ms.
            val commitTimeMs = commit.commitTime.toLong() * 1000

            // Filter events to those that existed before this commit
            val relevantEvents = aiEvents.filter { it.timestamp <= commitTimeMs }

            // Filter out events that were already fully included in an ancestor commit
            // to prevent double-attribution. Use pre-computed ancestor cache for the parent commit.
            val filteredEvents = if (commit.parentCount > 0) {
                // Only the first parent's exclusion cache is consulted. Merge commits are skipped
                // by the caller, so this is the only parent.
                val parentHash = commit.getParent(0).name
                val ancestorCache = ancestorCacheByParent[parentHash] ?: emptyMap()
                relevantEvents.filter { !inclusionState.isExcluded(it.id, ancestorCache) }
            } else {
                relevantEvents
            }

            // Build multiset index: fileName → line → consumable list of event refs.
            // Each event ref can be "used" only once to prevent double-counting.
            val addedIndex = buildMultisetIndex(filteredEvents) { it.addedLines }
            val removedIndex = buildMultisetIndex(filteredEvents) { it.removedLines }

            val addedCounts = BlockMatchResult()
            val removedCounts = BlockMatchResult()
            val addedEventConsumptions = mutableMapOf<String, Int>()
            var totalAdded = 0
            var totalRemoved = 0

            // The formatter is used only for scan and toFileHeader, so no patch text needs to be
            // written.
            DiffFormatter(DisabledOutputStream.INSTANCE).use { formatter ->
                formatter.setRepository(repo)
                formatter.setDiffComparator(RawTextComparator.DEFAULT)
                formatter.setDiffAlgorithm(DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.MYERS))
                formatter.setDetectRenames(true)
                // A score of 50 treats a delete/add pair that is at least 50% similar as a rename.
                // Only the changed lines then enter the diff, not the whole file.
                formatter.getRenameDetector()?.setRenameScore(GIT_RENAME_SCORE)

                // For a root commit this is an empty tree, so every file in the commit counts as
                // added.
                val parentTree = getParentTreeIterator(repo, commit)
                val commitTree = repo.newObjectReader().use { reader ->
                    CanonicalTreeParser().apply { reset(reader, commit.tree) }
                }

                val diffEntries = formatter.scan(parentTree, commitTree)
                for (entry in diffEntries) {
                    val editBlocks = extractEditBlocks(repo, formatter, entry)
                    for (block in editBlocks) {
                        totalAdded += block.added.size
                        totalRemoved += block.removed.size

                        // Added lines are looked up under the new path and removed lines under the
                        // old path, so a renamed file matches events recorded under either name.
                        val addedMatch = matchLines(block.added, addedIndex, entry.newPath)
                        addedCounts += addedMatch.counts
                        for ((eventId, nonTrivialConsumptions) in addedMatch.eventNonTrivialConsumptions) {
                            addedEventConsumptions.merge(eventId, nonTrivialConsumptions, Int::plus)
                        }

                        removedCounts += matchLines(block.removed, removedIndex, entry.oldPath).counts
                    }
                }
            }

            // Mark fully-matched events as included to prevent double-attribution.
            // An event is "fully matched" when all its non-trivial added lines appear in this commit.
            val eventTotalNonTrivialLines = computeEventNonTrivialTotals(
                events = filteredEvents,
                matchedEventIds = addedEventConsumptions.keys,
            )
            for ((eventId, totalNonTrivial) in eventTotalNonTrivialLines) {
                // An event with no non-trivial added lines is never marked included, so it stays
                // available to later commits.
                if (totalNonTrivial == 0) continue
                val matchedInCommit = addedEventConsumptions[eventId] ?: 0
                // Full inclusion means every non-trivial added line of the event was consumed in
                // this commit. Partial matches leave the event open for later commits.
                if (matchedInCommit >= totalNonTrivial) {
                    // This mutates the caller's inclusionState; scanRepo persists it only after
                    // all commits of the cycle are analyzed.
                    inclusionState.markFullyIncluded(eventId, commit.name)
                }
            }

            return CommitAiContribution(
                commitHash = commit.name,
                totalAddedLines = totalAdded,
                inlineAddedLines = addedCounts.inline,
                inlinePartialAddedLines = addedCounts.inlinePartial,
                agentAddedLines = addedCounts.agent,
                askAddedLines = addedCounts.ask,
                inlineChatAddedLines = addedCounts.inlineChat,
                totalRemovedLines = totalRemoved,
                inlineRemovedLines = removedCounts.inline,
                inlinePartialRemovedLines = removedCounts.inlinePartial,
                agentRemovedLines = removedCounts.agent,
                askRemovedLines = removedCounts.ask,
                inlineChatRemovedLines = removedCounts.inlineChat,
                analyzerVersion = ANALYZER_VERSION,
            )
        }

        internal data class EditBlockLines(
            val added: List<String>,
            val removed: List<String>,
        )

        /**
         * Extracts added and removed lines for each edit of [entry], reading line contents
         * from the repository object store. Blobs that cannot be read yield empty line lists.
         */
        internal fun extractEditBlocks(
            repo: Repository,
            formatter: DiffFormatter,
            entry: DiffEntry,
        ): List<EditBlockLines> {
            val fileHeader = formatter.toFileHeader(entry)
            val edits = fileHeader.toEditList()
            /**
             * An empty edit list, as with a pure rename or a mode-only change, contributes no
             * lines.
             */
            if (edits.isEmpty()) return emptyList()

            /**
             * A blob that cannot be read empties only its own side. The other side's lines are
             * still extracted, and the totals undercount rather than fail.
             */
            val newContent = try {
                RawText(repo.open(entry.newId.toObjectId()).bytes)
            } catch (e: Exception) {
                null
            }
            val oldContent = try {
                RawText(repo.open(entry.oldId.toObjectId()).bytes)
            } catch (e: Exception) {
                null
            }

            /**
             * Edit ranges are half-open; an edit with beginB == endB is a pure deletion and yields
             * no added lines.
             */
            return edits.map { edit ->
                val added = if (newContent != null) {
                    (edit.beginB until edit.endB).map { newContent.getString(it) }
                } else emptyList()
                val removed = if (oldContent != null) {
                    (edit.beginA until edit.endA).map { oldContent.getString(it) }
                } else emptyList()
                EditBlockLines(added, removed)
            }
        }

        private data class LineMatchResult(
            val ref: EventLineRef?,
            val isTrivial: Boolean,
        )

        /** Counts AI-attributed lines in [lines], consuming matched index entries so each event line is used once. */
        internal fun matchLines(
            lines: List<String>,
            index: Map<String, Map<String, MutableList<EventLineRef>>>,
            filePath: String,
        ): MatchOutput {
            val counts = BlockMatchResult()
            val eventConsumptions = mutableMapOf<String, Int>()
            val lineResults = mutableListOf<LineMatchResult>()
            for (line in lines) {
                // Blank lines are neither matched nor counted in nonBlankLines, although
                // totalAdded and totalRemoved still include them.
                if (line.isBlank()) continue
                counts.nonBlankLines++
                val normalized = LineNormalizer.normalize(line)
                val matches = index[filePath]?.get(normalized)
                // The reference is consumed here, before triviality is known, so a trivial line
                // that later fails the anchor check still uses up that event line and it cannot
                // match again.
                val match = if (matches.isNullOrEmpty()) null else consumeBestMatch(matches)
                lineResults += LineMatchResult(match, LineNormalizer.isTrivial(line))
            }

            /**
             * This second pass needs the complete lineResults, because the anchor check looks
             * ahead as well as behind.
             */
            lineResults.forEachIndexed { index, result ->
                val match = result.ref ?: return@forEachIndexed
                // A trivial line counts only if a matched non-trivial line lies within
                // MAX_TRIVIAL_ANCHOR_DISTANCE positions. Positions skip blank lines, so the
                // distance is measured in non-blank lines.
                if (result.isTrivial && !hasNearbyNonTrivialMatch(lineResults, index)) {
                    return@forEachIndexed
                }
                when (match.source) {
                    AiChangeSource.INLINE -> counts.inline++
                    AiChangeSource.INLINE_PARTIAL -> counts.inlinePartial++
                    AiChangeSource.AGENT -> counts.agent++
                    AiChangeSource.ASK -> counts.ask++
                    AiChangeSource.INLINE_CHAT -> counts.inlineChat++
                }
                // Only non-trivial matches count toward an event's consumption. This mirrors
                // computeEventNonTrivialTotals, so the totals and the consumptions compare like
                // with like.
                if (!result.isTrivial) {
                    eventConsumptions.merge(match.eventId, 1, Int::plus)
                }
            }
            return MatchOutput(
                counts = counts,
                eventNonTrivialConsumptions = eventConsumptions,
            )
        }

        private fun hasNearbyNonTrivialMatch(
            results: List<LineMatchResult>,
            index: Int,
        ): Boolean {
            // Window example: index 5 checks 2..8; index 1 checks 0..4. The window is clipped at
            // the list ends.
            val start = maxOf(0, index - MAX_TRIVIAL_ANCHOR_DISTANCE)
            val end = minOf(results.lastIndex, index + MAX_TRIVIAL_ANCHOR_DISTANCE)
            for (candidateIndex in start..end) {
                if (candidateIndex == index) continue
                val candidate = results[candidateIndex]
                if (candidate.ref != null && !candidate.isTrivial) {
                    return true
                }
            }
            return false
        }

        /** Picks the highest-priority match and removes it from the list; falls back to first. */
        private fun consumeBestMatch(matches: MutableList<EventLineRef>): EventLineRef {
            // AGENT is preferred over INLINE_CHAT, which is preferred over ASK. INLINE and
            // INLINE_PARTIAL are not listed, so they fall back to the first remaining ref in event
            // order.
            for (source in MATCH_PRIORITY) {
                val idx = matches.indexOfFirst { it.source == source }
                if (idx >= 0) return matches.removeAt(idx)
            }
            // Precondition: matches is non-empty, otherwise removeAt throws; matchLines checks
            // this before calling.
            return matches.removeAt(0)
        }

        internal fun computeEventNonTrivialTotals(
            events: List<AiChangeEvent>,
            matchedEventIds: Set<String> = events.mapTo(linkedSetOf()) { it.id },
        ): Map<String, Int> {
            val totals = linkedMapOf<String, Int>()
            for (event in events) {
                // Only events that matched in this commit get a total, so only they can be marked
                // fully included.
                if (event.id !in matchedEventIds) continue
                totals[event.id] = event.addedLines.count { line ->
                    line.isNotBlank() && !LineNormalizer.isTrivial(line)
                }
            }
            return totals
        }

        /**
         * Builds a multiset index: fileName -> line -> consumable list of EventLineRef.
         * Each AI event line can be consumed only once, preventing double-counting.
         */
        internal fun buildMultisetIndex(
            aiEvents: List<AiChangeEvent>,
            lineSelector: (AiChangeEvent) -> List<String> = { it.addedLines },
        ): Map<String, MutableMap<String, MutableList<EventLineRef>>> {
            val index = mutableMapOf<String, MutableMap<String, MutableList<EventLineRef>>>()
            for (event in aiEvents) {
                val lines = lineSelector(event)
                // Events with no lines of the selected kind create no file entry.
                if (lines.isEmpty()) continue
                val fileIndex = index.getOrPut(event.filePath) { mutableMapOf() }
                val ref = EventLineRef(event.id, event.source)
                for (line in lines) {
                    // A line repeated within one event adds the same ref once per occurrence. For
                    // example, an event adding "}" twice can be consumed twice.
                    fileIndex.getOrPut(line) { mutableListOf() }.add(ref)
                }
            }
            return index
        }

        /** Returns a tree iterator for the commit's first parent, or empty tree for the root. */
        internal fun getParentTreeIterator(repo: Repository, commit: RevCommit): AbstractTreeIterator {
            return if (commit.parentCount > 0) {
                // Parsing the parent through a RevWalk loads its tree, which the tree parser
                // needs.
                val parent = RevWalk(repo).use { it.parseCommit(commit.getParent(0).id) }
                repo.newObjectReader().use { reader ->
                    CanonicalTreeParser().apply { reset(reader, parent.tree) }
                }
            } else {
                EmptyTreeIterator()
            }
        }
    }

    private val mapper: ObjectMapper = ObjectMapperUtils.getInstance()
    private val inclusionStateManager = EventInclusionStateManager(project)

    /**
     * Volatile because scans may run on different threads of the shared scheduled pool.
     */
    @Volatile
    private var lastInclusionPrunedAt = 0L

    /**
     * The first run starts immediately; each later run starts 60 s after the previous one ends, so
     * scans never overlap.
     */
    private val future: ScheduledFuture<*> =
        AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
            this::scan,
            0,
            60,
            TimeUnit.SECONDS,
        )

    // ── Scan lifecycle ─────────────────────────────────────────────────────

    private fun scan() {
        // Every failure is caught here, because an exception escaping a scheduleWithFixedDelay
        // task suppresses all later runs.
        try {
            if (PluginUtils.isPluginReplaced) return
            if (!Feature.COMMIT_AI_CONTRIBUTION.isEnabled()) return

            val gitRoots = discoverGitRoots()
            if (gitRoots.isEmpty()) return

            for (gitRoot in gitRoots) {
                try {
                    scanRepo(gitRoot)
                } catch (e: Exception) {
                    log.warn("Failed to scan repo at $gitRoot", e)
                }
            }

            // Prune old events (30 day retention for matching)
            val eventLog = project.service<AiChangeEventLogService>()
            // 30 days is 2_592_000_000 ms.
            eventLog.prune(30L * 24 * 60 * 60 * 1000)

            pruneInclusionStates(eventLog, gitRoots)
        } catch (e: Exception) {
            log.warn("Commit analyzer scan failed", e)
        }
    }

    // ── Git root discovery ─────────────────────────────────────────────────

    private fun discoverGitRoots(): Set<String> {
        // The same repository can be reached from several roots. findGitDir searches upward, and
        // canonicalPath deduplicates the resulting work trees.
        val candidates = LinkedHashSet<File>()
        try {
            val vcsManager = ProjectLevelVcsManager.getInstance(project)
            vcsManager.allVcsRoots.forEach { candidates.add(File(it.path.path)) }
        } catch (e: Exception) {
            log.debug("Failed to get VCS roots: ${e.message}")
        }
        try {
            val rootManager = ProjectRootManager.getInstance(project)
            rootManager.contentRoots.forEach { candidates.add(File(it.path)) }
        } catch (e: Exception) {
            log.debug("Failed to get content roots: ${e.message}")
        }
        project.basePath?.let { candidates.add(File(it)) }

        val gitRoots = LinkedHashSet<String>()
        for (candidate in candidates) {
            try {
                FileRepositoryBuilder().findGitDir(candidate).build().use { repo ->
                    val workTree = repo.workTree ?: return@use
                    gitRoots.add(workTree.canonicalPath)
                }
            } catch (_: Exception) {
                // not a git repo, continue
            }
        }
        return gitRoots
    }

    // ── Per-repo scan ──────────────────────────────────────────────────────

    private fun scanRepo(gitRootPath: String) {
        val gitDir = File(gitRootPath, ".git")
        if (!gitDir.exists()) return

        FileRepositoryBuilder().setGitDir(gitDir).build().use { repo ->
            val scanState = loadScanState(gitRootPath)

            if (scanState.firstActivatedAt == 0L) {
                // First activation: just snapshot refs, no commit processing.
                // Only future commits (detected by ref changes) will be analyzed.
                scanState.firstActivatedAt = System.currentTimeMillis()
                scanState.lastRefSnapshot = snapshotRefs(repo)
                saveScanState(gitRootPath, scanState)
                log.debug("CommitAnalyzer first activation for $gitRootPath, will only process future commits")
                // The first cycle only records a baseline; commits already on branches at
                // activation are never analyzed.
                return
            }

            // Skip repo entirely if no refs changed since last scan
            val allRefs = repo.refDatabase.getRefsByPrefix("refs/heads/")
            val currentRefs: Map<String, String> = allRefs.associate { it.name to it.objectId.name }
            // Only local branches are compared, so tag changes or fetches that move no local
            // branch cause no walk.
            if (currentRefs == scanState.lastRefSnapshot) return

            val eventLog = project.service<AiChangeEventLogService>()
            val since = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
            // Converted to seconds to compare with commitTime.
            val activatedAtEpochSec = scanState.firstActivatedAt / 1000

            val (userCommits, allNewHashes) = findNewCommits(
                repo = repo,
                allRefs = allRefs,
                lastRefSnapshot = scanState.lastRefSnapshot,
                processedHashes = scanState.processedCommitHashes,
                notBeforeEpochSec = activatedAtEpochSec,
            )

            // Mark ALL commits as "seen" to prevent rescanning, but only analyze user's.
            // All hashes must be collected (before filtering by user), otherwise other users'
            // commits would be rescanned every cycle.
            for ((hash, commitTime) in allNewHashes) {
                // Every new hash is recorded, including merges and other authors' commits, so none
                // of them is walked again.
                scanState.processedCommitHashes[hash] = commitTime
            }

            if (userCommits.isEmpty()) {
                pruneProcessedHashes(scanState)
                scanState.lastRefSnapshot = currentRefs
                saveScanState(gitRootPath, scanState)
                return
            }

            // Load AI events filtered to this git root.
            val aiEvents = eventLog.getEvents(since)
                .filter { it.gitRootPath == gitRootPath }

            // Load inclusion state: tracks which AI events were already attributed to an ancestor
            // commit to prevent double-counting.
            val inclusionState = inclusionStateManager.load(gitRootPath)

            log.debug("Found ${userCommits.size} new commits by current user in $gitRootPath")

            // Cache ancestor exclusion maps per parent commit hash to avoid recomputing
            // when multiple commits share the same parent.
            val ancestorCacheByParent = mutableMapOf<String, Map<String, Boolean>>()
            var anyAnalysisFailed = false

            for (commit in userCommits) {
                try {
                    // Merge commits are still recorded as processed above, so they are never
                    // retried.
                    if (commit.parentCount > 1) continue // Skip merge commits — no meaningful single-parent diff
                    val contribution = analyzeCommit(repo, commit, aiEvents, inclusionState, ancestorCacheByParent)
                    CommitContributionTelemetry.fire(contribution)
                } catch (e: Exception) {
                    log.warn("Failed to analyze commit ${commit.name}", e)
                    // Don't mark as processed on failure
                    scanState.processedCommitHashes.remove(commit.name)
                    anyAnalysisFailed = true
                }
            }

            // Saved once after the loop, since each analyzed commit may have added inclusion
            // marks.
            inclusionStateManager.save(gitRootPath, inclusionState)
            pruneProcessedHashes(scanState)
            // The snapshot advances only after processed hashes are updated, so the next cycle
            // walks from these heads. It stays put when an analysis failed, so that commit is
            // walked again next cycle.
            if (!anyAnalysisFailed) {
                scanState.lastRefSnapshot = currentRefs
            }
            saveScanState(gitRootPath, scanState)
        }
    }

    /** Returns a snapshot of local branch ref names to commit hashes. */
    private fun snapshotRefs(repo: Repository): Map<String, String> {
        return repo.refDatabase.getRefsByPrefix("refs/heads/")
            .associate { it.name to it.objectId.name }
    }

    /**
     * Finds new current-user commits since the last ref snapshot.
     *
     * Returns a pair of:
     * - userCommits: commits by the current user that should be analyzed
     * - allNewHashes: ALL new commit hashes (for marking as seen, regardless of author)
     *
     * The `processedHashes` map tracks which commits have already been seen to avoid
     * reprocessing them.
     *
     * @param notBeforeEpochSec only process commits with commitTime >= this value (first activation cutoff)
     */
    private fun findNewCommits(
        repo: Repository,
        allRefs: List<Ref>,
        lastRefSnapshot: Map<String, String>,
        processedHashes: Map<String, Long>,
        notBeforeEpochSec: Long,
    ): Pair<List<RevCommit>, Map<String, Long>> {
        if (allRefs.isEmpty()) return Pair(emptyList(), emptyMap())

        // Extract current user's email from git config
        val userEmail = repo.config.getString("user", null, "email") ?: return Pair(emptyList(), emptyMap())

        val userCommits = mutableListOf<RevCommit>()
        val allNewHashes = mutableMapOf<String, Long>()

        RevWalk(repo).use { walk ->
            walk.sort(RevSort.TOPO)
            // TOPO plus REVERSE yields parents before children. A commit is therefore analyzed
            // before its descendants, and its inclusion marks are already in inclusionState when
            // they are analyzed.
            walk.sort(RevSort.REVERSE, true) // oldest first

            // Mark new commits as starting points
            for (ref in allRefs) {
                try {
                    val obj = walk.parseCommit(ref.objectId)
                    walk.markStart(obj)
                } catch (e: Exception) {
                    log.debug("Failed to parse ref ${ref.name}: ${e.message}")
                }
            }

            // Mark old commits as uninteresting (already processed or seen)
            for ((_, oldHash) in lastRefSnapshot) {
                try {
                    val oldCommit = walk.parseCommit(ObjectId.fromString(oldHash))
                    walk.markUninteresting(oldCommit)
                } catch (_: Exception) {
                    // old hash may not parse if repo was cleaned up
                }
            }

            for (commit in walk) {
                // Skip commits older than the activation cutoff
                if (commit.commitTime < notBeforeEpochSec) continue
                // Skip already-processed commits
                if (processedHashes.containsKey(commit.name)) continue
                // Skip commits already recorded in this walk
                if (allNewHashes.containsKey(commit.name)) continue

                val commitHash = commit.name
                // Stored in milliseconds so pruneProcessedHashes can compare it with its
                // millisecond cutoff.
                allNewHashes[commitHash] = commit.commitTime.toLong() * 1000

                // The author email is matched case-insensitively, so commits the user only
                // committed but did not author are excluded.
                if (commit.authorIdent.emailAddress.equals(userEmail, ignoreCase = true)) {
                    userCommits.add(commit)
                }
            }
        }

        return Pair(userCommits, allNewHashes)
    }

    // ── Core analysis ──────────────────────────────────────────────────────

    /**
     * Analyzes a single commit. Handles regular and root commits. Does not fire telemetry.
     *
     * @param ancestorCacheByParent pre-computed ancestor exclusion caches keyed by parent commit hash
     */
    private fun analyzeCommit(
        repo: Repository,
        commit: RevCommit,
        aiEvents: List<AiChangeEvent>,
        inclusionState: EventInclusionState = EventInclusionState(),
        ancestorCacheByParent: MutableMap<String, Map<String, Boolean>> = mutableMapOf(),
    ): CommitAiContribution {
        // Pre-compute ancestor cache for this commit's parent (cached across commits)
        if (commit.parentCount > 0) {
            val parentHash = commit.getParent(0).name
            // The cache is computed once per parent within one scanRepo call, and the map is
            // rebuilt on every cycle.
            ancestorCacheByParent.getOrPut(parentHash) {
                inclusionStateManager.buildAncestorCache(inclusionState, parentHash, repo)
            }
        }
        return analyzeCommitContribution(repo, commit, aiEvents, inclusionState, ancestorCacheByParent)
    }

    private fun loadScanState(gitRootPath: String): ScanState {
        val path = scanStatePath(gitRootPath)
        // A missing or unreadable state file yields a fresh ScanState.
        return try {
            val file = CacheFileUtils.resolveFile(project, path.toString())
            if (Files.exists(file)) {
                mapper.readValue(file.toFile(), ScanState::class.java)
            } else {
                ScanState()
            }
        } catch (e: Exception) {
            log.warn("Failed to load scan state for $gitRootPath", e)
            ScanState()
        }
    }

    /**
     * Removes processedCommitHashes entries older than 30 days.
     * Without pruning, this map grows unboundedly (all historic commits ever seen).
     */
    private fun pruneProcessedHashes(state: ScanState) {
        val cutoff = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
        val sizeBefore = state.processedCommitHashes.size
        // Pruning is by stored commit time, not by when the commit was seen.
        state.processedCommitHashes.entries.removeIf { it.value < cutoff }
        val removed = sizeBefore - state.processedCommitHashes.size
        if (removed > 0) {
            log.debug("Pruned $removed old entries from processedCommitHashes")
        }
    }

    /**
     * Prunes inclusion states for events no longer in the active window (once per 24h).
     * Failures for a single git root are logged and skipped.
     */
    private fun pruneInclusionStates(eventLog: AiChangeEventLogService, gitRoots: Set<String>) {
        val now = System.currentTimeMillis()
        // lastInclusionPrunedAt is in memory only, so the first scan after each start prunes.
        if (now - lastInclusionPrunedAt < INCLUSION_PRUNE_INTERVAL_MS) return
        lastInclusionPrunedAt = now

        val since = now - 30L * 24 * 60 * 60 * 1000
        // Active ids are collected across all roots, so an event counts as active if any root
        // still has it.
        val activeEventIds = eventLog.getEvents(since).mapTo(mutableSetOf()) { it.id }

        for (gitRoot in gitRoots) {
            try {
                val inclusionState = inclusionStateManager.load(gitRoot)
                val sizeBefore = inclusionState.events.size
                inclusionState.prune(activeEventIds)
                // The file is written only when something was removed.
                if (inclusionState.events.size < sizeBefore) {
                    inclusionStateManager.save(gitRoot, inclusionState)
                }
            } catch (e: Exception) {
                log.debug("Failed to prune inclusion state for $gitRoot: ${e.message}")
            }
        }
    }

    private fun saveScanState(gitRootPath: String, state: ScanState) {
        val path = scanStatePath(gitRootPath)
        CacheFileUtils.saveState(project, path.toString(), state)
    }

    private fun scanStatePath(gitRootPath: String): Path {
        // Each root gets its own state directory, named by a 12-character hash prefix rather than
        // the raw path.
        val rootHash = LineNormalizer.hash(gitRootPath).take(12)
        return Path.of("commit-scan", rootHash, "scan-state.json")
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────

    override fun dispose() {
        // false lets a running scan finish instead of interrupting it.
        future.cancel(false)
    }

    /** Reference to one AI event line in the multiset index: (eventId, source). */
    data class EventLineRef(val eventId: String, val source: AiChangeSource)

    class BlockMatchResult(
        var nonBlankLines: Int = 0,
        var inline: Int = 0,
        var inlinePartial: Int = 0,
        var agent: Int = 0,
        var ask: Int = 0,
        var inlineChat: Int = 0,
    ) {
        operator fun plusAssign(other: BlockMatchResult) {
            nonBlankLines += other.nonBlankLines
            inline += other.inline
            inlinePartial += other.inlinePartial
            agent += other.agent
            ask += other.ask
            inlineChat += other.inlineChat
        }
    }

    data class MatchOutput(
        val counts: BlockMatchResult,
        val eventNonTrivialConsumptions: Map<String, Int>,
    )
}
