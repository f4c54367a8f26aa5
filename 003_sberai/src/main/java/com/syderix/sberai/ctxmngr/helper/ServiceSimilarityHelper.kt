package com.syderix.sberai.ctxmngr.helper

import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.ctxmngr.analyzer.BaseContentAnalyzer
import com.syderix.sberai.ctxmngr.analyzer.StopWords
import com.syderix.sberai.ctxmngr.bm25.computeSimilarity2
import com.syderix.sberai.ctxmngr.filereader.FileReader
import com.syderix.sberai.ctxmngr.filereader.PathErrorItem
import com.syderix.sberai.ctxmngr.utils.ConfigFileHelper
import com.syderix.sberai.service.context.model.FileItem
import com.syderix.sberai.util.extention.debug
import java.nio.file.Path
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

class ServiceSimilarityHelper(
    private val taskExecutor: ExecutorService, // Pool for handling tasks and cancellations
    private val directoryMonitorExecutor: ScheduledExecutorService, // Dedicated executor for directory monitoring
    internal val config: ConfigFileHelper,
    internal val projectDir: Path,
    internal val featureFlags: FeatureFlags = FeatureFlags(),
    internal val secondaryProjectDirs: MutableList<Path> = mutableListOf(),
    internal val extraIgnoredDirs: List<Path> = emptyList()
    ) {

    private val logger = Logger.getInstance(this::class.java)
    /**
     * Starts true, and stop clears it permanently. A stopped instance is not restarted by start.
     */
    private val isRunning = AtomicBoolean(true)
    internal val threadSafeDataWrapper = ThreadSafeDataWrapper()

    private var taskFuture: Future<*>? = null
    private var directoryMonitorFuture: ScheduledFuture<*>? = null

    // A queue for tasks
    private val tasksQueue = LinkedBlockingQueue<LoadOpenedFileTask>()


    init {
        logger.info("ServiceSimilarityHelper initialized with version: $SIMILARITY_VERSION, $projectDir, $featureFlags, ${secondaryProjectDirs.joinToString()}")
    }

    /**
     * Starts monitoring the directory and processing tasks.
     */
    fun start(): List<PathErrorItem> {
        logger.info("Starting ServiceSimilarityHelper...")

        // A second call is ignored once data has been set, so start runs only once per instance.
        if (threadSafeDataWrapper.copy != null) {
            logger.warn("ServiceSimilarityHelper is already initialized.")
            return listOf()
        }

        val tsd = ThreadSafeData()
        val pathErrorVec = mutableListOf<PathErrorItem>()

        if (featureFlags.useProjectPathIndexing) {
            tsd.fileReaders.put(
                projectDir,
                FileReader(
                    projectDir,
                    featureFlags.useLocalGitignore,
                    extraIgnoredDirs
                )
            )
        }

        // Must run before the secondary readers are registered. It collapses nested directories so
        // that each tree is read once, records them as errors, and drops projectDir, which has its
        // own reader.
        removeNestedDirectories(pathErrorVec) // allDirs + primary
        secondaryProjectDirs.forEach { projectDir: Path ->
            tsd.fileReaders.put(
                projectDir,
                FileReader(
                    projectDir,
                    featureFlags.useLocalGitignore,
                    extraIgnoredDirs
                )
            )
        } // secondary

        // Step 1: Read and process project files
        logger.info("Reading project files...")
        val pathErrorVec2 = tsd.initFilenamesViaTraverDirs(config.maxFilesThreshold.toInt(), projectDir)
        // When the first error concerns projectDir itself, indexing stops and only those traversal
        // errors are returned.
        if (pathErrorVec2.isNotEmpty() && pathErrorVec2.first().path == projectDir.toString()) {
            logger.warn("Unable to index $projectDir: ${pathErrorVec2.first().text}")
            return pathErrorVec2
        }
        pathErrorVec.forEach {
            // A traversal error under a directory already reported as nested is relabelled to
            // point at that parent issue. For example, "/a/b" is reported, so the error for
            // "/a/b/c" is relabelled.
            pathErrorVec2.find {p -> it.path.length < p.path.length && p.path.startsWith(it.path) }?.let { err ->
                err.state = "error"
                err.text = "was not indexed because of primary issue with passing parent dir"
            }
        } // mark traversal errors below already reported dirs, then combine all errors
        pathErrorVec.addAll(pathErrorVec2)

        logger.info("Number of files: ${tsd.fileNames.size}")
        // Step 2: Load all files and compute initial similarity matrix
        loadAll(tsd)
        threadSafeDataWrapper.set(tsd)
        threadSafeDataWrapper.read { tsd: ThreadSafeData ->
            tsd.similarityMatrix = computeSimilarity2(tsd.storage.getSimilarityContent())
        }

        // Now we can start monitor (when there is no shared tsd for writing)
        if (featureFlags.useRuntimeIndexing) {
            startDirectoryMonitor() // async
        }
        // Step 3: Start the task processor
        startTaskProcessor() // async
        logger.info("Started ServiceSimilarityHelper")

        return pathErrorVec
    }
    /**
     * Stops the task processor and the directory monitor.
     */
    fun stop() {
        logger.info("Stopping ServiceSimilarityHelper...")
        // The directory monitor is cancelled without interrupting a pass that is already running,
        // and the loops exit by checking this flag. The task processor is interrupted so that a
        // waiting take returns.
        isRunning.set(false) // Signal threads to stop

        // Cancel task processor
        taskFuture?.cancel(true)

        // Cancel directory monitor
        directoryMonitorFuture?.cancel(false)
    }
    /**
     * Queues the opened files for processing and returns the snippets most similar to the cursor position.
     */
    fun getSnippetsSimple(file: Path, content: String, cursorIndex: Int, openedFiles: List<Pair<Path, String>>): List<FileItem> {
        logger.info("Getting snippets for file: $file")

        // Initial checks
        if (file.toString().isEmpty()) {
            logger.warn("Error: File name is empty.")
            return emptyList()
        }
        if (content.isEmpty()) {
            logger.warn("Info: Content is empty for file: $file")
            return emptyList()
        }

        // Prepare potential top files
        val potentialTopFiles = openedFiles.map { it.first }.toMutableList()
        potentialTopFiles.add(file)

        // Add the current file's task to the queue
        tasksQueue.removeIf { it.keyFile == file || tasksQueue.size > 3 }
        // The current file is appended last, and processTasks relies on this when it caches
        // openedTabs.last().
        tasksQueue.offer(LoadOpenedFileTask(file, openedFiles + (file to content)))

        val result = mutableListOf<FileItem>()

        try {
            threadSafeDataWrapper.tryRead { tsd ->
                // Collect potential top results
                val potentialTopResults = mutableSetOf<Int>()
                // Intervals are [start, end) ranges of global snippet indices.
                for (topFile in potentialTopFiles) {
                    tsd.storage.getInterval(topFile)?.let { (start, end) ->
                        potentialTopResults.addAll(start until end)
                    }
                }

                // Get snippets for the current cursor index
                tsd.storage.getIndex(file, cursorIndex)?.let { cursorOffsetIndex ->
                    debug(logger) { "index for $file is $cursorOffsetIndex \n" }

                    val topIndices = getTopIndices(cursorOffsetIndex, potentialTopResults, tsd)
                    topIndices.forEach { snippetIndex ->
                        tsd.storage.getSnippet(snippetIndex)?.let { (snippetFileName, snippet) ->
                            result.add(FileItem(snippetFileName, snippet))
                        }
                    }
                    // Candidates arrive best-first, so reversing them puts the highest-ranked
                    // snippet last in the returned list.
                    result.reverse()
                }
            }
        } catch (e: Exception) {
            // A failure is only logged, and whatever snippets were collected so far are returned.
            logger.warn(e.message)
        }
        logger.debug("Finished snippets for file: $file : snippets: $result")

        return result
    }

    private fun getTopIndices(cursorOffsetIndex: Int, potentialTopResults: Set<Int>, tsd: ThreadSafeData): MutableList<Int> {
        data class ValueIndexPair(val value: Double, val index: Int)

        // The matrix is empty until the first similarity computation finishes, and an empty matrix
        // yields no snippets.
        if (tsd.similarityMatrix.isEmpty()) {
            return mutableListOf()
        }

        // cursorOffsetIndex is a global snippet index, so it selects this snippet's row across all
        // files.
        val matrixRow = tsd.similarityMatrix[cursorOffsetIndex]
        var neededAmount = minOf(config.numSnippetsPerFile, matrixRow.size)
        val currentTopResult = mutableListOf<ValueIndexPair>()
        val potentialTopResultVisitor = mutableListOf<ValueIndexPair>()
        // filteration
        for (i in matrixRow.indices) {
            // Skips the cursor's own snippet and anything at or below the weight threshold.
            if ((matrixRow[i].toDouble() > config.minWeightThreshold) && i != cursorOffsetIndex) {  // Index check
                currentTopResult.add(ValueIndexPair(matrixRow[i].toDouble(), i))
                if (potentialTopResults.contains(i)) {
                    potentialTopResultVisitor.add(ValueIndexPair(matrixRow[i].toDouble(), i))
                }
            }
        }

        // The requested count can never exceed the number of candidates that passed the filter.
        neededAmount = minOf(neededAmount, currentTopResult.size)
        // Sort the candidates by weight in descending order
        currentTopResult.sortByDescending { it.value }
        potentialTopResultVisitor.sortByDescending { it.value }

        // result container
        val result = mutableListOf<Int>()
        if (potentialTopResultVisitor.isEmpty()) {
            result.addAll(currentTopResult.take(neededAmount).map {
                it.index
            })
            currentTopResult.take(neededAmount).forEach {
                logger.info("similarity result: ${it.index} : ${it.value} ")
            }
        } else {
            var currentTopResultCounter = 0
            var potentialTopResultCounter = 0
            var i = 0
            // Merges two descending lists: every candidate above the threshold, and the subset
            // that lies in the opened tabs or the current file. An opened-tab candidate is taken
            // ahead of the next overall candidate when their weights differ by at most
            // openedTabsPriorityWeightBias. For example, with a bias of 0.2, an opened-tab snippet
            // at 0.75 beats an overall snippet at 0.9, since the difference is 0.15.
            while (i++ < neededAmount) {
                if (potentialTopResultCounter < potentialTopResultVisitor.size) {
                    // When the next overall candidate is also the next opened-tab candidate, both
                    // counters advance so that the snippet is added only once.
                    if (currentTopResultCounter < currentTopResult.size && currentTopResult[currentTopResultCounter].index == potentialTopResultVisitor[potentialTopResultCounter].index) {
                        result.add(currentTopResult[currentTopResultCounter].index)
                        logger.info("similarity result: ${currentTopResult[currentTopResultCounter].index} : ${currentTopResult[currentTopResultCounter].value} ")

                        currentTopResultCounter++
                        potentialTopResultCounter++
                    } else {
                        // With no overall candidate left, the difference becomes Double.MAX_VALUE,
                        // which exceeds any finite bias.
                        val diff = currentTopResult.getOrNull(currentTopResultCounter)?.let {
                            it.value - potentialTopResultVisitor[potentialTopResultCounter].value
                        } ?: Double.MAX_VALUE  // Use MAX when no common result is left
                        if ((potentialTopResultVisitor[potentialTopResultCounter].value > config.minWeightThreshold) && abs(diff) <= config.openedTabsPriorityWeightBias
                        ) {
                            result.add(potentialTopResultVisitor[potentialTopResultCounter].index)
                            logger.info("similarity result: ${potentialTopResultVisitor[potentialTopResultCounter].index} : ${potentialTopResultVisitor[potentialTopResultCounter].value} ")
                            val takenIndex = potentialTopResultVisitor[potentialTopResultCounter].index
                            currentTopResult.removeAll { it.index == takenIndex }
                            potentialTopResultCounter++
                        } else if (currentTopResultCounter < currentTopResult.size){
                            result.add(currentTopResult[currentTopResultCounter].index)
                            logger.info("similarity result: ${currentTopResult[currentTopResultCounter].index} : ${currentTopResult[currentTopResultCounter].value} ")
                            currentTopResultCounter++
                        }
                    }
                } else if (currentTopResultCounter < currentTopResult.size){
                    result.add(currentTopResult[currentTopResultCounter].index)
                    logger.info("similarity result: ${currentTopResult[currentTopResultCounter].index} : ${currentTopResult[currentTopResultCounter].value} ")
                    currentTopResultCounter++
                }
            }

        }
        return result
    }

    /**
     * Loads a file's content into the data structure and returns the number of snippets.
     */
    private fun load(tsd: ThreadSafeData, file: Path, content: String, isOpenedFile: Boolean = false): Int {
        // change analyzer if file type is different
        val curExt = file.fileName.toString().substringAfterLast('.', "")
        // Analyzers are cached per extension, and files without an extension share one analyzer.
        if (!tsd.analyzers.containsKey(curExt)) {
            tsd.analyzers[curExt] =
                BaseContentAnalyzer(StopWords.getStopWords(listOf(curExt)))
        }
        // Get the analyzer based on the current extension
        val curAnalyzer = tsd.analyzers[curExt]
            ?: throw IllegalStateException("Analyzer not found for extension: $curExt")
        val snippets = splitString(content)
        val processed = snippets.map { snippet ->
            curAnalyzer.analyzeCount(snippet).toMutableMap()  // Analyze the snippet and convert to mutable map if necessary
        }.toMutableList()
        tsd.storage.storeSnippets(
            file = file,
            snippets = snippets.toMutableList(),
            snippetsContent = processed,
            isOpenedFile = isOpenedFile,
        )
        return snippets.size
    }

    /**
     * Loads all files in the system.
     */
    private fun loadAll(tsd: ThreadSafeData): Boolean {
        logger.info("Loading all files...")
        var snippetCounter = 0
        var wasChanged = false // whether any file was reloaded
        // Iterate over all file names in the system
        tsd.fileNames.forEachIndexed { _, file ->
            // Read the content of the file
            val content = FileReader.readFileContent(file.toString())
            // Change detection rests on String.hashCode alone, so equal hashes count as unchanged
            // content.
            val contentHash = content.hashCode() // Calculate hash of the content

            // Check if the file exists in the hash table and if the content has changed
            val doesFileContentChanged =
                tsd.filesHashTable[file]?.hashValue != contentHash
            // reload if the content changed or its snippets are not where expected
            if (doesFileContentChanged || tsd.storage.getInterval(file)?.first != snippetCounter) {
                wasChanged = true
                snippetCounter += load(tsd, file, content)// Load the content into the snippet storage
                tsd.filesHashTable[file] = HashTableItem(
                    hashValue = contentHash,
                    fileSize = content.length
                ) // Update the hash table with the new hash and length
            } else {
                // unchanged file: skip past its snippets
                snippetCounter = tsd.storage.getInterval(file)?.second ?: return@forEachIndexed
            }
        }

        return wasChanged
    }


    private fun processOpenedFile(tsd: ThreadSafeData, file: Path, content: String): Boolean {
        logger.info("Processing opened file: $file")

        // Compute the content hash
        val currentHash = content.hashCode()

        // Check if the file exists in the storage and needs reprocessing
        if (tsd.storage.exists(file)) {
            val fileHashTableItem = tsd.filesHashTable[file]
            if (fileHashTableItem?.hashValue == currentHash) {
                logger.info("File $file was not changed.")
                return false
            }

            // Previous file size, default to 0 if unknown
            val prevFileSize = tsd.filesHashTable[file]?.fileSize ?: 0
            val diffFileSize =
                abs(prevFileSize - content.length)  // Get the absolute size difference

            // Check if the file length difference is within the threshold
            val minDiffFileSize = config.minSizeDiffReindexingFileThreshold  // Use threshold from config
            // A changed hash is not enough for an already stored file: the length must also change
            // by more than the threshold. With a threshold of 50, an edit from 1000 to 1030
            // characters is not reindexed.
            if (diffFileSize <= minDiffFileSize) {
                logger.info("File $file has minimal size change. Skipping reprocessing.")
                return false
            }
        }

        // Load the content and update the file hash and length
        load(tsd, file, content, isOpenedFile = true)  // Load the file content
        tsd.filesHashTable[file] = HashTableItem(
            hashValue = currentHash,
            fileSize = content.length
        ) // Update hash and size

        logger.info("Finished processing file: $file")

        return true
    }


    /**
     * Starts a background monitor that periodically checks the directory for changes.
     */
    private fun startDirectoryMonitor() {
        val pollingInterval = config.pollingIntervalMs

        // The first run happens immediately. With a fixed delay, the next run starts only after
        // the previous one ends, so passes never overlap.
        directoryMonitorFuture =
            directoryMonitorExecutor.scheduleWithFixedDelay({
                if (isRunning.get()) {
                    debug(logger) {
                        "Directory monitor triggered..."
                    }
                    try {
                        indexing()
                    } catch (e: Exception) {
                        logger.warn("Reindexing failed: ${e.message}")
                    }
                }
            }, 0, pollingInterval, TimeUnit.MILLISECONDS)
    }

    /**
     * Starts the task processor that handles the tasks in the queue.
     */
    private fun startTaskProcessor() {
        taskFuture = taskExecutor.submit { processTasks() }
    }

    @Synchronized
    private fun indexing() {
        if (!isRunning.get()) {
            return
        }

        logger.info("Reindexing project directory: $projectDir")

        // Works on a copy and swaps it in at the end, so readers keep seeing the previous data
        // during the pass. With nothing set yet, it starts from empty data.
        val tsd = threadSafeDataWrapper.copy ?: ThreadSafeData()
        tsd.initFilenamesViaTraverDirs(config.maxFilesThreshold.toInt(), projectDir)

        // load cache files
        val cacheEditedFiles = tsd.cache
        var wasChanges = false
        cacheEditedFiles.forEach { (file, fileContent) ->
            debug(logger) {
                "Processing file from cache: $file"
            }
            wasChanges = processOpenedFile(tsd, file, fileContent) || wasChanges
        }

        wasChanges = loadAll(tsd) || wasChanges

        if (wasChanges) {
            logger.info("Files changed, updating similarity matrix")
            tsd.similarityMatrix.clear()
            tsd.similarityMatrix.addAll(
                computeSimilarity2(tsd.storage.getSimilarityContent()).map { it.toMutableList() }
            )
        }

        // replace previous data with new one
        threadSafeDataWrapper.set(tsd)

        logger.info("Reindexing completed.")
    }

    /**
     * Processes tasks from the queue.
     */
    private fun processTasks() {
        while (isRunning.get()) {
            try {
                // Blocks until a task arrives.
                val task = tasksQueue.take() // Blocking call to get the next task
                logger.info("Processing task for file: ${task.keyFile}")

                synchronized(this) {
                    // add the key file data to the cache
                    val tsd = threadSafeDataWrapper.copy ?: ThreadSafeData()
                    // openedTabs.last() is the key file's entry, because getSnippetsSimple appends it
                    // last.
                    tsd.addToCache(task.openedTabs.last())

                    // Process all opened files
                    var wasChanged = false
                    task.openedTabs.forEach { (file, fileContent) ->
                        debug(logger) {
                            "Processing opened file: $file"
                        }
                        wasChanged = processOpenedFile(tsd, file, fileContent) || wasChanged
                    }

                    // The shared data is replaced only when something changed, so an unchanged tab set
                    // leaves readers on the current snapshot.
                    if (wasChanged) {
                        logger.info("Files changed, updating similarity matrix")
                        tsd.similarityMatrix.clear()
                        tsd.similarityMatrix.addAll(
                            computeSimilarity2(tsd.storage.getSimilarityContent()).map { it.toMutableList() }
                        )

                        // replace previous data with new one
                        threadSafeDataWrapper.set(tsd)
                    }
                }
            } catch (e: InterruptedException) {
                logger.warn("Task processing interrupted: ${e.message}")
                // Restoring the flag lets the executor see the interruption after the loop exits.
                Thread.currentThread().interrupt() // Restore interrupt status
                break
            }
        }
    }

    /**
     * Splits a string into chunks based on line count.
     */
    private fun splitString(str: String): List<String> {
        // Empty content still produces one empty snippet, so the file gets an interval.
        if (str.isEmpty()) return listOf("")
        // Split by lines and chunk them
        val chunkSize = config.maxLinesPerSnippetThreshold.toInt()
        // For example, 120 lines with a chunk size of 50 give snippets of 50, 50 and 20 lines.
        return str.lines().chunked(chunkSize) { lines -> lines.joinToString("\n") }
    }

    /**
     * Removes nested project directories and returns a secondary directory containing the project directory, if any.
     */
    private fun removeNestedDirectories(pathErrorVec: MutableList<PathErrorItem>): Path? {
        if (featureFlags.useProjectPathIndexing) {
            secondaryProjectDirs.add(projectDir)
        }
        // Sort paths by length to ensure we process shorter ones first
        secondaryProjectDirs.sortBy { it.toString().length }

        val result: MutableList<Path> = mutableListOf()

        secondaryProjectDirs.forEach { curDir ->
            // Check if the directory is a subdirectory of any other path
            val startsWithAnyOtherPath = secondaryProjectDirs.any { otherDir ->
                curDir != otherDir && curDir.startsWith(otherDir)
            }

            if (startsWithAnyOtherPath) {
                val dirHead = secondaryProjectDirs.first { tmpDir ->
                    curDir.startsWith(tmpDir)
                }
                pathErrorVec.add(PathErrorItem(curDir.toString(), "already indexed", "is part of $dirHead"))
            }

            // Add directory to result if it doesn't start with any other directory
            if (!startsWithAnyOtherPath && curDir !in result) {
                result.add(curDir)
            }
        }

        secondaryProjectDirs.clear() // Clear the original list
        secondaryProjectDirs.addAll(result) // Add unique and non-nested directories
        // projectDir already has its own reader when path indexing is on.
        secondaryProjectDirs.removeAll { it == projectDir } // remove same directory

        // Returns the secondary directory that contains projectDir, if any.
        return secondaryProjectDirs.find {
            it.toString().length < projectDir.toString().length && projectDir.startsWith(it)
        } // check whether projectDir is nested in a secondary directory
    }

    companion object {
        const val SIMILARITY_VERSION = "2.000.018"
    }


}
