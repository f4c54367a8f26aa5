package com.syderix.sberai.ctxmngr.helper

import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.ctxmngr.bm25.PreparedSimilarityItem
import com.syderix.sberai.util.extention.debug
import java.nio.file.Path
import java.util.ArrayDeque
import java.util.Deque

/**
 * Класс для хранения сниппетов
 *
 * @property data - мапа, содержащая сниппеты для каждого файла
 * @property similarityContent - хранилище, использующееся для поиска похожих сниппетов
 *
 * @see PreparedSimilarityItem
 *
 */

class SnippetsStorage(internal val maxSnippetsCount: Int = DEFAULT_MAX_SNIPPETS_COUNT) {

    /**
     * Объект, содержащий сниппеты для определенного файла
     *
     * @property begin глобальный индекс первого сниппета файла
     * @property end глобальный индекс последнего сниппета файла + 1
     */
    data class Item(val rawSnippets: List<String>, var begin: Int) {
        /**
         * end is exclusive.
         */
        val end: Int get() = begin + rawSnippets.size
    }

    private val logger = Logger.getInstance(SnippetsStorage::class.java)

    companion object {
        const val DEFAULT_MAX_SNIPPETS_COUNT = 1000
    }

    /**
     * Перечень файлов, в которых есть сниппеты
     */
    internal val data = mutableMapOf<Path, Item>()

    /**
     * Хранилище анализированных сниппетов
     */
    internal val similarityContent: Deque<PreparedSimilarityItem> = ArrayDeque()

    /**
     * Записать сниппеты
     *
     * Если у файла еще нет сниппетов
     *     - то просто добавить во все хранилища
     *
     * Если у файла уже есть сниппеты
     *     - посчитать количество его текущих сниппетов
     *     - если количество не изменилось
     *         - заменить анализированные сниппеты файла в хранилище для поиска похожих, перезаписать rawSnippets
     *     - если изменилось
     *         - удалить старые анализированные сниппеты файла из хранилища для поиска похожих
     *         - добавить новые сниппеты в хранилище для поиска похожих, в пределах ограничения
     *           на его максимальный размер
     *         - обновить rawSnippets и begin
     *
     * @param file путь к файлу, для которого сохраняются сниппеты
     * @param rawSnippets список сниппетов файла в текстовом формате
     * @param analyzedSnippets список анализированных сниппетов
     * @param isOpenedFile признак того, что текущий файл открыт
     */
    internal fun storeSnippets(
        file: Path, rawSnippets: List<String>, analyzedSnippets: List<Map<String, Int>>, isOpenedFile: Boolean,
    ) {
        // If either list is empty, storage stays unchanged, including any existing entry for the
        // file.
        if (rawSnippets.isEmpty() || analyzedSnippets.isEmpty()) {
            return
        }

        val oldItem = data[file]
        if (oldItem == null) {
            storeSnippetsNew(file, rawSnippets, analyzedSnippets, isOpenedFile)
        } else {
            val newBegin = oldItem.begin
            val newEnd = oldItem.end
            if (rawSnippets.size == oldItem.rawSnippets.size) {
                val items = similarityContent.toMutableList()
                analyzedSnippets.take(newEnd - newBegin).forEachIndexed { i, it ->
                    items[newBegin + i] = PreparedSimilarityItem(file, it)
                }
                similarityContent.clear()
                similarityContent.addAll(items)
                data[file] = Item(rawSnippets, newBegin)
            } else {
                storeSnippetsOldDifferentSize(file, rawSnippets, analyzedSnippets, newBegin, newEnd)
            }
        }
    }

    private fun storeSnippetsNew(
        file: Path, rawSnippets: List<String>, analyzedSnippets: List<Map<String, Int>>, isOpenedFile: Boolean
    ) {
        if (analyzedSnippets.isEmpty()) {
            return
        }
        // Only an opened file evicts older snippets; any other file gets only the room that is
        // left, which may be none.
        val didFreeSpace = when (isOpenedFile) {
            true -> freeUpSpaceForNewFile(file, analyzedSnippets.size)
            false -> true
        }
        if (!didFreeSpace) {
            return
        }
        // takeWhile stops once the deque reaches maxSnippetsCount, so extra snippets are dropped
        // and rawSnippets is trimmed to the same count to keep the two aligned.
        val added = analyzedSnippets.takeWhile { similarityContent.size < maxSnippetsCount }
        if (added.isEmpty()) {
            return
        }
        added.forEach { similarityContent.addLast(PreparedSimilarityItem(file, it)) }
        // begin is the deque position of the first appended entry: a size of 12 after adding 4
        // gives begin 8.
        data[file] = Item(rawSnippets.take(added.size).toMutableList(), similarityContent.size - added.size)
    }

    private fun storeSnippetsOldDifferentSize(
        file: Path, rawSnippets: List<String>, analyzedSnippets: List<Map<String, Int>>, newBegin: Int, newEnd: Int
    ) {
        similarityContent.removeAll { it.filename == file }
        data.values.forEach { if (it.begin >= newEnd) it.begin -= newEnd - newBegin }
        val added = analyzedSnippets.takeWhile { similarityContent.size < maxSnippetsCount }
        added.forEach { similarityContent.addLast(PreparedSimilarityItem(file, it)) }
        data[file] = Item(rawSnippets.take(added.size).toMutableList(), similarityContent.size - added.size)
    }


    /**
     * По индексу в [similarityContent] вернуть название файла и сниппет
     *
     * @return null, если индекс выходит за границы [similarityContent]
     *      или если сниппета нет
     */
    internal fun getSnippet(indexInSimilarityContent: Int): Pair<String, String>? {
        if (indexInSimilarityContent >= similarityContent.size) {
            return null
        }
        // elementAt walks the deque, so the cost grows with the index.
        val filename = similarityContent.elementAt(indexInSimilarityContent).filename
        val snippets = data[filename] ?: return null
        // Subtracting begin turns a deque position into an index in this file's rawSnippets;
        // positions outside the file's range give null.
        val indexOfRawSnippet = indexInSimilarityContent - snippets.begin
        if (indexOfRawSnippet !in snippets.rawSnippets.indices) {
            return null
        }
        return filename.toString() to snippets.rawSnippets[indexOfRawSnippet]
    }

    internal fun isFull(): Boolean {
        return similarityContent.size >= maxSnippetsCount
    }

    internal fun validate() {
        data.forEach { (file, item) ->
            (item.begin ..< (item.end)).forEach {
                // This check runs only when JVM assertions are enabled.
                assert(similarityContent.elementAt(it).filename == file)
            }
        }
    }

    internal fun getSimilarityContentList() = similarityContent.toList()

    internal fun getIndex(file: Path, cursorIndex: Int): Int? {
        val item = data[file] ?: return null
        // cursorIndex is an offset into the file's snippets joined end to end; the result is a
        // deque position.
        return item.begin + findNumOfBatch(item, cursorIndex)
    }

    internal fun getInterval(file: Path): Pair<Int, Int>? {
        val item = data[file] ?: return null
        return item.begin to item.end
    }

    internal fun exists(file: Path): Boolean {
        return file in data
    }

    /**
     * Освободить в [similarityContent] место под сниппеты нового файла,
     * удаляя самые старые сниппеты
     *
     * @param file        - путь к файлу, для которого освобождается место
     * @param numSnippets - количество сниппетов нового файла
     *
     * @return            - false - у файла слишком много сниппетов, место не освобождено
     *                      true - место освобождено
     *
     */
    internal fun freeUpSpaceForNewFile(file: Path, numSnippets: Int): Boolean {
        debug(logger) { "Freeing up space for file=$file, numSnippets=$numSnippets" }
        if (numSnippets > maxSnippetsCount) {
            logger.info("File $file has too many snippets. Cannot store.")
            return false
        }

        val toRemove = mutableSetOf<Path>()
        var removedSnippets = 0
        // This loop ends because numSnippets is at most maxSnippetsCount, so an empty deque
        // already meets the bound.
        while ((similarityContent.size + numSnippets) > maxSnippetsCount) {
            val item = similarityContent.pollFirst()
            if (item != null) {
                // If any of a file's snippets is polled, its whole data entry is dropped, and
                // getSnippet then returns null for that file's remaining entries.
                toRemove.add(item.filename)
                removedSnippets++
                debug(logger) { "Removed snippet from file: ${item.filename}" }
            }
        }
        toRemove.forEach { path ->
            data.remove(path)
            debug(logger) { "Removed file: $path from data" }
        }
        // Indices in data are positions in the deque, so every surviving file's begin moves down
        // by the number of polled entries; polling 3 turns begin 10 into 7.
        data.forEach { (_, item) -> item.begin -= removedSnippets }

        debug(logger) { "Space freed: similarityContent.size=${similarityContent.size}" }
        return true
    }

    /**
     * Выдать копию текущего хранилища, сохранив все нужные данные
     */
    fun copy(): SnippetsStorage {
        val copiedStorage = SnippetsStorage(maxSnippetsCount)
        // The lists and word counters are copied, so changes to the copy do not reach this
        // storage.
        copiedStorage.data.putAll(data.mapValues { (_, item) ->
            Item(item.rawSnippets.toMutableList(), item.begin)
        })
        copiedStorage.similarityContent.addAll(similarityContent.map {
            PreparedSimilarityItem(it.filename, it.wordsCounter.toMutableMap())
        })
        return copiedStorage
    }

    /**
     * Определить номер сниппета, покрытого курсором
     */
    internal fun findNumOfBatch(item: Item, cursorIndex: Int): Int {
        val snippets = item.rawSnippets

        var begin = 0
        for (i in snippets.indices) {
            val end = begin + snippets[i].length
            // Ranges are half-open: lengths 5 and 3 cover offsets 0..4 and 5..7, so cursor 5 gives
            // 1.
            if (begin <= cursorIndex && cursorIndex < end) {
                return i
            }
            begin = end
        }
        debug(logger) { "CursorIndex=$cursorIndex exceeds all batches, returning last index ${snippets.size - 1}" }
        // A cursor past the end, or a negative one, maps to the last snippet; an empty list gives
        // -1.
        return snippets.size - 1
    }
}
