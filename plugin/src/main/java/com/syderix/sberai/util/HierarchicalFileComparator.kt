package com.syderix.sberai.util

/**
 * Сортировка полных путей:
 * 1. Иерархически (по сегментам пути)
 * 2. При совпадении сегментов каталог идёт перед файлом (каталоги имеют trailing slash)
 * 3. Без учёта регистра
 */
internal object HierarchicalFileComparator : Comparator<String> {
    /**
     * Example: "src" sorts before "src/Main.kt", and "lib/" before "lib".
     */
    override fun compare(a: String, b: String): Int {
        // Каталоги обозначены завершающим слэшем
        val aDir = a.endsWith('/')
        val bDir = b.endsWith('/')

        // Убираем trailing slash для корректного сравнения по сегментам
        val aParts = a.trimEnd('/').split('/')
        val bParts = b.trimEnd('/').split('/')

        // Сравниваем по сегментам пути
        for (i in 0 until minOf(aParts.size, bParts.size)) {
            val cmp = aParts[i].compareTo(bParts[i], ignoreCase = true)
            if (cmp != 0) return cmp
        }

        // Сравнение по кол-ву сегментов
        return when {
            aParts.size != bParts.size -> aParts.size - bParts.size

            // Каталог перед файлом
            aDir != bDir -> if (aDir) -1 else 1

            else -> a.compareTo(b, ignoreCase = true)
        }
    }
}
