package com.syderix.sberai.vcs

import com.intellij.openapi.project.Project
import com.intellij.standin.Launcher
import com.syderix.sberai.Standin
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.SettingsFetchState
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.api.Git

/**
 * The headless stand-in IDE for the VCS tests, started once: backend stand-in (auto sign-in, telemetry in a
 * temp file, the commit analytics and git-ai features on), a home holding the git-ai stand-in, and
 * projects that are fresh git repositories made with JGit.
 */
object VcsIde {
    val home: Path = Files.createTempDirectory("vcs-home")
    val telemetry: Path = home.resolve("telemetry.jsonl")

    init {
        val bin = home.resolve(".git-ai/bin").also { Files.createDirectories(it) }
        val script = File(System.getProperty("sources.root", ".."), "stubs/git-ai/git-ai")
        Files.copy(script.toPath(), bin.resolve("git-ai")).toFile().setExecutable(true)
    }

    /** A fresh application on its own backend stand-in; git-ai's home is [home]. */
    fun start() {
        System.setProperty("user.home", home.toString())
        Standin.app(Standin.backend("backend.signin" to "auto", "backend.telemetry" to telemetry.toString(),
            "backend.features" to "agent,telemetry,test_generation,commit_ai_contribution,git_ai"))
    }

    /** Opens a new git repository (one committed file, `src/Calc.java`) as a project once the config is fetched. */
    fun openRepository(): Pair<Project, Git> {
        val dir = Files.createTempDirectory("vcs-repo").toRealPath()
        val git = Git.init().setDirectory(dir.toFile()).call()
        git.repository.config.apply { setString("user", null, "email", "dev@example.com"); setString("user", null, "name", "Dev"); save() }
        write(dir, "src/Calc.java", "class Calc {\n    int add(int a, int b) {\n        return a + b;\n    }\n}\n")
        git.add().addFilepattern(".").call()
        git.commit().setMessage("Add Calc").call()
        val project = Launcher.openProject(dir)
        Standin.await("config fetched") { AppSettingsService.getInstance().fetchState.takeIf { it == SettingsFetchState.SUCCESS } }
        return project to git
    }

    fun write(dir: Path, path: String, text: String): Path =
        dir.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }
}
