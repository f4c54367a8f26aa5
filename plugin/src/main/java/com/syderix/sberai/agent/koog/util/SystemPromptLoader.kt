package com.syderix.sberai.agent.koog.util

/**
 * Утилита для загрузки системных промптов из ресурсов.
 *
 * Поддерживает загрузку по требованию (Lazy).
 *
 * Путь к файлам в classpath: `tellavan/prompts/`
 */
object SystemPromptLoader {

    /**
     * Создаёт ленивый загрузчик промпта из ресурса.
     *
     * Промпт будет загружен только при первом обращении к `.value`.
     *
     * @param resourceName имя файла в директории tellavan/prompts/
     * @return Lazy<String> для отложенной загрузки
     */
    fun loadLazy(resourceName: String): Lazy<String> = lazy { loadResource(resourceName) }

    /**
     * Загружает промпт из ресурса немедленно.
     *
     * @param resourceName имя файла в директории tellavan/prompts/
     * @param variables значения для подстановки вместо `$имя` в тексте промпта
     * @return содержимое файла промпта
     */
    fun load(resourceName: String, variables: Map<String, Any> = emptyMap()): String {
        val prompt = loadResource(resourceName)
        return if (variables.isNotEmpty()) replaceVariables(prompt, variables) else prompt
    }

    private fun loadResource(resourceName: String): String {
        val stream = SystemPromptLoader::class.java.classLoader
            .getResourceAsStream("tellavan/prompts/$resourceName")
            ?: error("Resource '$resourceName' not found in classpath")
        return stream.bufferedReader().use { it.readText() }
    }

    // Заменяет каждое вхождение `$key`, за которым не следует символ слова, на значение переменной
    private fun replaceVariables(text: String, variables: Map<String, Any>): String {
        var result = text
        variables.forEach { (key, value) ->
            result = result.replace("\\\$$key(?!\\w)".toRegex(), Regex.escapeReplacement(value.toString()))
        }
        return result
    }
}
