package com.syderix.sberai.ctxmngr.helper

import com.syderix.sberai.ctxmngr.analyzer.BaseContentAnalyzer
import com.syderix.sberai.ctxmngr.filereader.FileReader
import com.syderix.sberai.ctxmngr.filereader.PathErrorItem
import java.nio.file.Path

/**
 * Класс безопасного доступа к данным для потоков
 */
class ThreadSafeData {
    /**
     * Список имен файлов в проекте
     */
    val fileNames: MutableList<Path> = mutableListOf<Path>()

    /**
     * Словарь: имя файла -> Анализатор контента для обработки его содержимого
     */
    val analyzers = mutableMapOf<String, BaseContentAnalyzer>()

    /**
     * Словарь: имя файла -> Хеш и список фрагментов файла
     */
    val filesHashTable = mutableMapOf<Path, HashTableItem>()

    /**
     * Хранилище всех фрагментов и хешей всех файлов
     */
    var storage = SnippetsStorage()

    /**
     * Матрица подобия между файлами `[i, j]`
     */
    var similarityMatrix: MutableList<MutableList<Double>> = mutableListOf()

    /**
     * Словарь: путь директории -> объект чтения файлов этой директории
     */
    val fileReaders = mutableMapOf<Path, FileReader>()

    /**
     * Кеш последних отредактированных файлов
     */
    internal val cacheEditedFiles = mutableListOf<Pair<Path, String>>()

    private val defaultCacheSize = 3

    /**
     * Проверить, находится ли файл в кеше
     */
    fun checkInCache(name: Path): Boolean {
        // Only the path is compared; the stored string is ignored.
        return cacheEditedFiles.any { it.first == name }
    }

    /**
     * Добавить файл в конец кеша (если файл уже есть в кеше, он перемещается в конец)
     */
    fun addToCache(file: Pair<Path, String>) {
        // Re-adding a cached path moves it to the end without eviction, since the size is
        // unchanged. With [a, b, c], adding b gives [a, c, b]; adding d then drops a, giving [c,
        // b, d].
        val existingIndex = cacheEditedFiles.indexOfFirst { it.first == file.first }
        if (existingIndex != -1) {
            // Файл уже есть в кеше — обновляем, убирая из текущей позиции
            cacheEditedFiles.removeAt(existingIndex)
        } else if (cacheEditedFiles.size >= defaultCacheSize) {
            // Кеш переполнен, удаляем самый старый элемент
            cacheEditedFiles.removeAt(0)
        }
        // Добавляем файл в конец очереди
        cacheEditedFiles.add(file)
    }


    /**
     * Получить список файлов из кеша
     */
    fun getCache(): List<Pair<Path, String>> {
        // Returns a snapshot, so later cache changes do not affect the caller.
        return cacheEditedFiles.toList()
    }

    /**
     * Заполнение списка файлов на базе BFS по файловой системе
     *
     * @param maxFilesThreshold Максимальное количество файлов для обработки
     * @param projectDir Путь к директории проекта
     * @return Список объектов ошибок [PathErrorItem], если они возникли во время обхода
     */
    fun initFilenamesViaTraverDirs(maxFilesThreshold: Int, projectDir: Path): List<PathErrorItem> {
        val pathErrorItemList = mutableListOf<PathErrorItem>()
        // The list is rebuilt on each call. If the project directory has no reader, the other
        // directories start with the full threshold.
        fileNames.clear()
        var remainingSlots: Int = 0

        // Сначала обрабатываем projectDir
        fileReaders[projectDir]?.let { reader ->
            val result = reader.traverseDirectoriesBFS(maxFilesThreshold)

            if (result.isSuccess) {
                val files = result.getOrNull()!!
                fileNames.addAll(files)
            }

            // Обработка ошибки для projectDir
            result.exceptionOrNull()?.let { e ->
                pathErrorItemList += PathErrorItem(
                    projectDir.toString(),
                    filetag = "error",
                    subname = e.message.toString()
                )
                // An error on the project directory stops the walk: no other directory is
                // traversed and only this error is returned.
                return pathErrorItemList // Остановить, так как projectDir вызвал ошибку
            }
        }

        // Расчет оставшихся слотов после обработки projectDir
        remainingSlots = maxFilesThreshold - fileNames.size

        // Обрабатываем остальные директории
        fileReaders.forEach { (dir, reader) ->
            if (dir != projectDir) {
                // Если нет места, добавляем ошибку
                if (remainingSlots <= 0) {
                    pathErrorItemList += PathErrorItem(
                        dir.toString(),
                        filetag = "error",
                        subname = "there is no space to store"
                    )
                    return@forEach
                }

                val result = reader.traverseDirectoriesBFS(remainingSlots)

                if (result.isSuccess) {
                    val files = result.getOrNull()!!
                    fileNames.addAll(files)
                    // Slots are shared across directories in map order, so later ones get what is
                    // left. With a threshold of 100 and 60 project files, the first other
                    // directory may take 30 of the remaining 40, leaving 10.
                    remainingSlots -= files.size
                }

                result.exceptionOrNull()?.let { e ->
                    pathErrorItemList += PathErrorItem(
                        dir.toString(),
                        filetag = "error",
                        subname = e.message.toString()
                    )
                }
            }
        }

        return pathErrorItemList
    }

    /**
     * Вывод списка имен файлов в проекте (вспомогательная операция для отладки потока)
     */
    fun debugFiles(): String {
        return fileNames.joinToString("\n") { it.toString()  }
    }

    /**
     * Вывод матрицы подобия файлов в проекте (вспомогательная операция для отладки потока)
     */
    fun debugMatrix(): String {
        return similarityMatrix.joinToString(separator = "\n") { row ->
            row.joinToString(
                prefix = "{ ",
                postfix = " }",
                separator = ", "
            ) {
                // Formatting uses the default locale, so the decimal separator may differ between
                // machines.
                val formattedValue = "%.8f".format(it)
                "[$formattedValue]"
            }
        }
    }

    /**
     * Вывод имен файлов из хранилища фрагментов (вспомогательная операция для отладки потока)
     */
    fun debugSnippetsStorage(): String {
        return storage.similarityContent.joinToString("\n") { it.filename.toString() }
    }

    /**
     * Возврат копии самого себя
     */
    fun copy(): ThreadSafeData {
        val copy = ThreadSafeData()

        copy.fileNames.addAll(fileNames)
        copy.analyzers.putAll(analyzers)
        copy.filesHashTable.putAll(filesHashTable)
        // Rows are copied so edits to the copy's matrix leave this one intact; analyzers and hash
        // table items are shared by reference.
        copy.similarityMatrix.addAll(similarityMatrix.map { it.toMutableList() })
        copy.fileReaders.putAll(fileReaders.mapValues { it.value.copy() })
        copy.cacheEditedFiles.addAll(cacheEditedFiles)
        copy.storage = storage.copy()

        return copy
    }
}
