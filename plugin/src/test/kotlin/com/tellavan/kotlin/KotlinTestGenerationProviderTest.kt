package com.tellavan.kotlin

import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.LocalFileSystem
import com.syderix.sberai.Standin
import com.syderix.sberai.service.generation.tests.TestGenerationSupport
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertIs
import kotlin.test.assertNull

/** Opening a project registers the Kotlin and Java test generation providers: their files get them, other files don't. */
class KotlinTestGenerationProviderTest {
    @Test
    fun `opening a project offers test generation for Kotlin and Java files`() {
        Standin.app(Standin.backend())
        val project = Standin.openProject()
        val dir = Files.createDirectories(java.nio.file.Path.of(project.basePath!!, "src"))
        // The files are written through java.nio, so refreshAndFind is what makes the virtual file
        // system see them.
        val kt = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(dir.resolve("A.kt"), "class A"))!!
        val java = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(dir.resolve("B.java"), "class B {}"))!!
        val txt = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(dir.resolve("a.txt"), "x"))!!
        val support = service<TestGenerationSupport>()
        // Each wait comes before its type check, so a provider registered after openProject
        // returns still passes.
        Standin.await("Kotlin provider registered") { support.provider(kt) }
        assertIs<KotlinTestGenerationProvider>(support.provider(kt))
        Standin.await("Java provider registered") { support.provider(java) }
        assertIs<com.tellavan.java.JavaTestGenerationProvider>(support.provider(java))
        assertNull(support.provider(txt))
    }
}
