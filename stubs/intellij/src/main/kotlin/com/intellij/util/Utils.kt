// Stand-in for the IntelliJ Platform: utility objects of com.intellij.util.
package com.intellij.util

import com.intellij.openapi.editor.Document
import java.io.File
import java.lang.reflect.Field
import java.util.regex.Pattern

object ArrayUtil {
    @JvmStatic fun toObjectArray(collection: Collection<*>): Array<Any?> = collection.toTypedArray()
    @JvmStatic fun toStringArray(collection: Collection<String>?): Array<String> = collection.orEmpty().toTypedArray()
}

object ExceptionUtil {
    @JvmStatic fun getRootCause(e: Throwable): Throwable {
        var t = e
        while (t.cause != null && t.cause !== t) t = t.cause!!
        return t
    }

    @JvmStatic fun <T : Throwable> findCause(e: Throwable?, klass: Class<T>): T? {
        var t = e
        while (t != null) {
            if (klass.isInstance(t)) return klass.cast(t)
            t = t.cause.takeIf { it !== t }
        }
        return null
    }

    @JvmStatic fun getThrowableText(t: Throwable): String = t.stackTraceToString()
    @JvmStatic fun getMessage(t: Throwable): String? = t.message
}

object ObjectUtils {
    @JvmStatic fun <T> tryCast(obj: Any?, clazz: Class<T>): T? = if (clazz.isInstance(obj)) clazz.cast(obj) else null
    @JvmStatic fun <T> consumeIfCast(obj: Any?, clazz: Class<T>, consumer: Consumer<in T>) { tryCast(obj, clazz)?.let(consumer::consume) }
    @JvmStatic fun <T : Any> notNull(value: T?, defaultValue: T): T = value ?: defaultValue
}

object PathUtil {
    @JvmStatic fun getFileName(path: String): String = path.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')
    @JvmStatic fun getParentPath(path: String): String {
        val p = path.trimEnd('/', '\\')
        val i = maxOf(p.lastIndexOf('/'), p.lastIndexOf('\\'))
        return if (i <= 0) (if (i == 0) "/" else "") else p.substring(0, i)
    }
    @JvmStatic fun getFileExtension(name: String): String? = name.substringAfterLast('.', "").ifEmpty { null }
    @JvmStatic fun toSystemIndependentName(path: String?): String = path.orEmpty().replace('\\', '/')
    @JvmStatic fun toSystemDependentName(path: String?): String = path.orEmpty().replace('/', File.separatorChar)
}

object PathUtilRt {
    private val invalid = Regex("[<>:\"|?*\\\\/\\u0000-\\u001f]")
    @JvmStatic fun isValidFileName(fileName: String, strict: Boolean): Boolean =
        fileName.isNotEmpty() && fileName != "." && fileName != ".." && fileName.length <= 255 && !(strict && invalid.containsMatchIn(fileName)) && !fileName.contains('/')
    @JvmStatic fun getFileName(path: String): String = PathUtil.getFileName(path)
}

object PatternUtil {
    /** A file mask (`*` any run of characters, `?` one character) as a regular expression. */
    @JvmStatic
    fun fromMask(mask: String): Pattern = Pattern.compile(buildString {
        for (c in mask) when (c) {
            '*' -> append(".*")
            '?' -> append('.')
            else -> append(Pattern.quote(c.toString()))
        }
    })

    @JvmStatic fun convertToRegex(mask: String): String = fromMask(mask).pattern()
}

object PlatformUtils {
    @JvmStatic fun getPlatformPrefix(): String = System.getProperty("idea.platform.prefix", "idea")
    @JvmStatic fun isPyCharm(): Boolean = getPlatformPrefix().startsWith("Py")
    @JvmStatic fun isIntelliJ(): Boolean = getPlatformPrefix() == "idea" || getPlatformPrefix() == "Idea"
}

object ReflectionUtil {
    @JvmStatic
    fun findField(clazz: Class<*>, type: Class<*>?, name: String): Field {
        var c: Class<*>? = clazz
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == name && (type == null || type.isAssignableFrom(it.type)) }?.let { it.isAccessible = true; return it }
            c = c.superclass
        }
        throw NoSuchFieldException("${clazz.name}.$name")
    }

    @JvmStatic fun <T> getField(objectClass: Class<*>, obj: Any?, fieldType: Class<T>?, fieldName: String): T? =
        runCatching { @Suppress("UNCHECKED_CAST") (findField(objectClass, fieldType, fieldName).get(obj) as T?) }.getOrNull()
}

object SystemProperties {
    @JvmStatic fun getJavaHome(): String = System.getProperty("java.home")
    @JvmStatic fun getUserHome(): String = System.getProperty("user.home")
    @JvmStatic fun getUserName(): String = System.getProperty("user.name")
    @JvmStatic fun getLineSeparator(): String = System.lineSeparator()
    @JvmStatic fun getBooleanProperty(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
    @JvmStatic fun getIntProperty(key: String, defaultValue: Int): Int = System.getProperty(key)?.toIntOrNull() ?: defaultValue
}

object TimeoutUtil {
    @JvmStatic fun sleep(millis: Long) { try { Thread.sleep(millis) } catch (_: InterruptedException) { Thread.currentThread().interrupt() } }
    /** Milliseconds since [startNanoTime], a value of System.nanoTime(). */
    @JvmStatic fun getDurationMillis(startNanoTime: Long): Long = (System.nanoTime() - startNanoTime) / 1_000_000
}

object DocumentUtil {
    @JvmStatic fun isAtLineEnd(offset: Int, document: Document): Boolean {
        val text = document.charsSequence
        return offset >= text.length || text[offset] == '\n' || text[offset] == '\r'
    }

    @JvmStatic fun getLineTextRange(document: Document, line: Int): com.intellij.openapi.util.TextRange =
        com.intellij.openapi.util.TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line))
}
