/*
 * Builds three skill roots and checks how SkillsService merges them and how SkillFrontmatterParser
 * rewrites invocation flags. The three roots are the project's, a global one under a temporary
 * user.home, and the system one. user.home is swapped before the application starts, so the global
 * directory resolves inside the temporary folder, and the finally block restores it even when an
 * assertion fails. The parser half works on text only: it writes and removes invocation flags in a
 * front-matter header and parses the result back.
 */
package com.syderix.sberai.skills.service

import com.syderix.sberai.Standin
import com.syderix.sberai.skills.model.Skill
import com.syderix.sberai.skills.util.SkillFrontmatterParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** Skills from the project, the user's home and the system folder, as the chat and the agent's Skill tool see them. */
class SkillsServiceTest {
    @Test
    fun `project shadows global shadows system, names match in any case, and a skill closed to the model is neither loaded nor offered`() {
        // setProperty returns the previous value, which is kept to restore it afterwards.
        val saved = System.setProperty("user.home", Files.createTempDirectory("home").toString())
        try {
            Standin.app(Standin.backend())
            val project = Standin.openProject()
            // Writes root/dir/SKILL.md with the given header lines and a body naming the folder,
            // so the loaded content shows which root won.
            fun skill(root: Path, dir: String, header: String) =
                Files.writeString(Files.createDirectories(root.resolve(dir)).resolve("SKILL.md"), "---\n$header\n---\nSteps for $dir.\n")
            skill(Path.of(project.basePath!!, SkillsService.SKILLS_DIR), "lint", "name: lint")
            skill(SkillsService.globalSkillsDirectory, "lint", "name: lint")
            // The folder is Deploy, but the test expects the name deploy, taken from the header.
            skill(SkillsService.globalSkillsDirectory, "Deploy", "name: deploy\ndisable-model-invocation: true")
            skill(SkillsService.systemSkillsDirectory, "lint", "name: lint")
            skill(SkillsService.systemSkillsDirectory, "deploy", "name: deploy")

            val skills = SkillsService.getInstance(project)
            // One entry per name: the project's lint hides the global and system ones, and the
            // global deploy hides the system one. The list order is asserted too.
            assertEquals(listOf("lint" to Skill.Type.PROJECT, "deploy" to Skill.Type.GLOBAL),
                skills.getAllSkills().filter { it.name in setOf("lint", "deploy") }.map { it.name to it.type })
            // Lookup ignores case: LINT finds the project's lint.
            assertEquals(Skill.Type.PROJECT, skills.getSkillByName("LINT")!!.type)
            assertContains((skills.loadSkillContent("Lint") as SkillLoadResult.Success).resultForModel, "Steps for lint.")
            // deploy has disable-model-invocation, so loading it for the model gives NotFound even
            // though getAllSkills lists it.
            val refused = skills.loadSkillContent("deploy") as SkillLoadResult.NotFound
            // The list of available skills in the refusal, after "Available:", leaves it out too.
            assertFalse("deploy" in refused.message.substringAfter("Available:"))

            // The editor's invocation switches write a flag only while it differs from its default,
            // and leave the header's other lines (quotes, list items) as they were.
            val header = "---\nname: deploy\ndescription: \"Ship it\"\nallowed-tools:\n  - Bash\n---\nBody\n"
            // Both flags move off their defaults, so both are written into the header.
            val closed = SkillFrontmatterParser.updateInvocation(header, userInvocable = false, disableModelInvocation = true)
            assertEquals(SkillFrontmatterParser.ParsedFrontmatter("deploy", "Ship it", false, true), SkillFrontmatterParser.parseAll(closed))
            // Setting them back to the defaults (true, false) removes both lines and restores the
            // original text exactly.
            assertEquals(header, SkillFrontmatterParser.updateInvocation(closed, true, false))
        } finally {
            System.setProperty("user.home", saved)
        }
    }
}
