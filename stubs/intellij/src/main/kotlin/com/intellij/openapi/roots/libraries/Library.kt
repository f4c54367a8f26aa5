// Stand-in for the IntelliJ Platform: the libraries of a project are the dependencies its build file
// names (Maven artifactIds, Gradle "group:artifact:version" strings).
package com.intellij.openapi.roots.libraries

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

class Library internal constructor(val name: String?) {
    val presentableName: String get() = name.orEmpty()
    override fun toString() = "Library($name)"

    companion object {
        internal fun declaredIn(project: Project): List<Library> {
            val base = project.basePath?.let { Path.of(it) } ?: return emptyList()
            val names = LinkedHashSet<String>()
            base.resolve("pom.xml").takeIf(Files::isRegularFile)?.let { Files.readString(it) }?.let { text ->
                Regex("<dependency>.*?<groupId>\\s*([^<\\s]+)\\s*</groupId>\\s*<artifactId>\\s*([^<\\s]+)\\s*</artifactId>", RegexOption.DOT_MATCHES_ALL)
                    .findAll(text).forEach { names.add("${it.groupValues[1]}:${it.groupValues[2]}") }
            }
            for (f in listOf("build.gradle", "build.gradle.kts")) {
                base.resolve(f).takeIf(Files::isRegularFile)?.let { Files.readString(it) }?.let { text ->
                    Regex("[\"']([\\w.-]+):([\\w.-]+)(:[\\w.+-]+)?[\"']").findAll(text).forEach { names.add("${it.groupValues[1]}:${it.groupValues[2]}") }
                }
            }
            // Names are group:artifact with no version, so "org.foo:bar:1.2" gives org.foo:bar,
            // while IntelliJ names imported libraries like "Gradle: org.foo:bar:1.2".
            return names.map(::Library)
        }
    }
}
