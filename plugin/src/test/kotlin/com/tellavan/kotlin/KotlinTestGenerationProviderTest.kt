package com.tellavan.kotlin

import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.LocalFileSystem
import com.syderix.sberai.Standin
import com.syderix.sberai.service.generation.tests.TestGenerationSupport
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertIs
import kotlin.test.assertNull

/** Opening a project registers the Kotlin test generation provider: Kotlin files get it, other files don't. */
class KotlinTestGenerationProviderTest {
    @Test
    fun `opening a project offers test generation for Kotlin files`() {
        Standin.app(Standin.backend())
        val project = Standin.openProject()
        val dir = Files.createDirectories(java.nio.file.Path.of(project.basePath!!, "src"))
        val kt = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(dir.resolve("A.kt"), "class A"))!!
        val txt = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(dir.resolve("a.txt"), "x"))!!
        val support = service<TestGenerationSupport>()
        Standin.await("Kotlin provider registered") { support.provider(kt) }
        assertIs<KotlinTestGenerationProvider>(support.provider(kt))
        assertNull(support.provider(txt))
    }
}
