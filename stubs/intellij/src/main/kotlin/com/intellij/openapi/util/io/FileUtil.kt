// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.util.io

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

object FileUtil {
    @JvmStatic fun toSystemIndependentName(path: String): String = path.replace('\\', '/')
    @JvmStatic fun toSystemDependentName(path: String): String = path.replace('/', File.separatorChar).replace('\\', File.separatorChar)
    @JvmStatic fun writeToFile(file: File, text: String) { file.parentFile?.mkdirs(); file.writeText(text) }
    @JvmStatic fun loadFile(file: File): String = file.readText()
    @JvmStatic fun delete(file: File): Boolean = file.deleteRecursively()
    @JvmStatic fun delete(path: Path) { if (Files.exists(path)) NioFiles.deleteRecursively(path) }
    @JvmStatic fun createDirectory(dir: File): Boolean = dir.isDirectory || dir.mkdirs()
    @JvmStatic fun getNameWithoutExtension(name: String): String = name.substringBeforeLast('.')
    @JvmStatic fun getExtension(name: String): String = name.substringAfterLast('.', "")
    @JvmStatic fun isAncestor(ancestor: String, file: String, strict: Boolean): Boolean {
        val a = Path.of(ancestor).normalize(); val f = Path.of(file).normalize()
        return f.startsWith(a) && (!strict || a != f)
    }
    /**
     * Separators are always '/' here, while IntelliJ's version uses the system separator, so
     * results differ on Windows.
     */
    @JvmStatic fun getRelativePath(base: File, file: File): String? =
        runCatching { toSystemIndependentName(base.toPath().relativize(file.toPath()).toString()) }.getOrNull()
}

object NioFiles {
    @JvmStatic fun deleteRecursively(path: Path) {
        if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return
        if (Files.isDirectory(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) Files.list(path).use { s -> s.toList().forEach(::deleteRecursively) }
        Files.delete(path)
    }
    @JvmStatic fun createDirectories(path: Path): Path = Files.createDirectories(path)
}
