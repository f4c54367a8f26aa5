/*
 * Keeps a BM25 index of file snippets and rebuilds it only when files change. A Builder made by
 * toBuilder takes files through load during a scan or processOpenedFile for editor text, and
 * toData turns it back into immutable data. load re-splits a file only when both its modification
 * time and content hash differ from the stored FileInfo.
 */
package com.syderix.sberai.ctxmngr.helper

import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.ctxmngr.bm25.BM25
import com.syderix.sberai.ctxmngr.filereader.FileReader
import com.syderix.sberai.ctxmngr.helper.builder.SnippetsStorageBuilder
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.abs

class SimilarityData(
    //Для всех проиндексированных файлов
    val filesInfos: Map<Path, FileInfo> = emptyMap(),
    //offset/length для всех разобранных сниппетов + контент
    val storage: SnippetsStorage = SnippetsStorage(),
    //Индекс близости сниппетов
    val similarity: BM25 = BM25(),
) {

    /**
     * Copies the file map so the builder can change it; the BM25 instance is shared and is
     * replaced in toData only if something changed.
     */
    fun toBuilder() = Builder(filesInfos.toMutableMap(), storage.toBuilder(), similarity)

    /**
     * Each hit's index selects a snippet in storage; hits with no stored snippet are dropped.
     */
    fun search(query: Set<String>, potentialTopFiles: List<Path>) =
        similarity.search(query).mapNotNull { storage[it.index]?.let { s -> FileSnippet(s.first, s.second, it.score) } }

    class Builder(
        val fileInfos: MutableMap<Path, FileInfo> = mutableMapOf(),
        val storage: SnippetsStorageBuilder = SnippetsStorageBuilder(),
        val similarity: BM25 = BM25()
    ) {
        /**
         * Starts as every previously indexed path; load removes each path it sees, so whatever is
         * left at toData counts as deleted.
         */
        private val missingFiles = fileInfos.keys.toMutableSet()
        var modificationCount = 0
            private set

        val modified
            get() = modificationCount > 0

        fun toData(): SimilarityData {
            if (missingFiles.isNotEmpty()) {
                logger.info("Removing ${missingFiles.size} missing files...")
                fileInfos.keys.removeAll(missingFiles)
                storage.removeAll(missingFiles)
                modificationCount += missingFiles.size
            }
            return SimilarityData(
                fileInfos.toMap(),
                storage.toStorage(),
                if (modificationCount > 0) storage.calculateSimilarity() else similarity
            )
        }

        fun load(file: Path, analyzers: Analyzers) {
            missingFiles.remove(file)
            val info = fileInfos[file]
            val lastModified = getLastModifiedTime(file)
            if (info.isSameTime(lastModified)) {
                if (logger.isDebugEnabled) {
                    logger.debug("Same modification time, skipping $file")
                }
                return
            }

            val content = FileReader.readFileContent(file)
            val fileHash = content.hashCode()
            // The timestamp changed but the content did not: this returns without updating
            // FileInfo, so the old timestamp stays and the next load reads the file again.
            if (info?.hashValue == fileHash) {
                if (logger.isDebugEnabled) {
                    logger.debug("Same hash, skipping $file")
                }
                return
            }

            val snippets = analyzers.toSnippets(file, content)
            storage.storeSnippets(file, snippets, false)
            fileInfos[file] = FileInfo(fileHash, content.length, lastModified)
            ++modificationCount
        }

        private fun getLastModifiedTime(file: Path): Long {
            return try {
                Files.getLastModifiedTime(file).toMillis()
            } catch (ioe: IOException) {
                // An unreadable timestamp becomes 0, which is then stored in FileInfo.
                0L
            }
        }


        fun processOpenedFile(file: Path, content: String, minSizeDiff: Long, analyzers: Analyzers) {
            // Clearing here means the next toData removes no files, even ones that load never saw.
            missingFiles.clear()
            val fileHash = content.hashCode()
            if (fileInfos[file]?.hashValue != fileHash) {
                val fileSize = fileInfos[file]?.fileSize ?: 0
                // Small edits are ignored: with a stored size of 1000 and minSizeDiff 50, a length
                // of 1030 is skipped while 1100 is reindexed; an unindexed file counts as size 0.
                if (abs(fileSize - content.length) <= minSizeDiff) {
                    return
                }

                val snippets = analyzers.toSnippets(file, content)
                storage.storeSnippets(file, snippets, true)
                fileInfos[file] = FileInfo(fileHash, content.length, getLastModifiedTime(file))
                ++modificationCount
            }
        }
    }

    companion object {
        private val logger = Logger.getInstance(SimilarityData::class.java)
    }
}
