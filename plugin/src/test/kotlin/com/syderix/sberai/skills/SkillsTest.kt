/*
 * Writes skill and subagent definition files into a project and checks how the Agent-mode chat and
 * the agent's subagent list pick them up. Each instance starts an application with the agent, MCP
 * and skills features on, then waits for sign-in before any message is sent. A skill is a folder
 * under SkillsService.SKILLS_DIR holding SKILL.md, whose front matter between the --- lines gives
 * its name and flags. Other files in that folder are reported with the command. A subagent is one
 * markdown file under .tellavan/agents.
 */
package com.syderix.sberai.skills

import com.syderix.sberai.Standin
import com.syderix.sberai.agent.Message
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.widget.toolWindow.agent.AgentPanel
import com.syderix.sberai.widget.toolWindow.chat.ChatInputParameters
import java.util.UUID
import com.syderix.sberai.agent.enabledSubagents
import com.syderix.sberai.skills.service.SkillsService
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Skills and subagents written by the user into the project's .tellavan folder. */
class SkillsTest {
    private val project = run {
        Standin.app(Standin.backend("backend.signin" to "auto", "backend.features" to "agent,mcp,skills"))
        val project = Standin.openProject()
        // Polls the auth client; takeIf turns false into null, which await treats as not ready
        // yet.
        Standin.await("signed in") { TellaVanClientService.client.auth().isAuthorized().takeIf { it } }
        project
    }

    @Test
    fun `a skill is run by slash and its name, unless it is not user-invocable`() {
        val skills = SkillsService.getInstance(project)
        val dir = Files.createDirectories(Path.of(project.basePath!!, SkillsService.SKILLS_DIR, "release-notes"))
        // The front matter sets name and description; the text after the closing --- is the
        // skill's body.
        Files.writeString(dir.resolve("SKILL.md"), "---\nname: release-notes\ndescription: Notes\n---\nList the changes since the last tag.\n")
        // A second file in the skill folder; it is expected in the command's files list, and
        // SKILL.md itself is not.
        Files.writeString(dir.resolve("template.md"), "# Changes")

        // Typed in the chat's Agent mode, the message carries the skill to the model.
        val panel = AgentPanel(project, {})
        // The words after the skill name ("for 1.2") do not stop /release-notes from being
        // recognised.
        panel.sendMessage(ChatInputParameters(UUID.randomUUID(), "/release-notes for 1.2"))
        Standin.await("answer") { panel.isIdle().takeIf { it } }
        // single() requires exactly one user message in the chat, and the !! fails if no skill was
        // attached to it.
        val command = panel.store.state.chatState.messages.filterIsInstance<Message.UserMessage>().single().skill!!
        assertEquals("release-notes", command.skillName)
        assertEquals(listOf("template.md"), command.files)
        // The body showing up in the answer means the skill's instructions went into the model
        // request.
        assertContains(panel.store.state.chatState.messages.filterIsInstance<Message.AssistantMessage>().joinToString { it.content }, "List the changes since the last tag.")
        // An unknown name resolves to null rather than throwing.
        assertNull(skills.resolveSlashCommand("/no-such-skill"))

        val hidden = Files.createDirectories(dir.resolveSibling("internal"))
        // user-invocable: false keeps this well-formed skill out of slash-command resolution.
        Files.writeString(hidden.resolve("SKILL.md"), "---\nname: internal\nuser-invocable: false\n---\nSecret steps.\n")
        assertNull(skills.resolveSlashCommand("/internal"))
    }

    @Test
    fun `a user subagent is offered to the agent`() {
        val agents = Files.createDirectories(Path.of(project.basePath!!, ".tellavan", "agents"))
        // The header's description and the body become the offered subagent's description and
        // prompt.
        Files.writeString(agents.resolve("reviewer.md"), "---\nname: reviewer\ndescription: Reviews diffs\n---\nYou review diffs.\n")

        // single with a predicate fails if no subagent or more than one is named reviewer.
        val offered = enabledSubagents(project).single { it.name == "reviewer" }
        assertEquals("Reviews diffs", offered.description)
        assertContains(offered.prompt, "You review diffs.")
    }
}
