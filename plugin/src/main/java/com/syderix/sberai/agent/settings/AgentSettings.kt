/*
 * Keeps the agent's per-project preferences, which the IntelliJ platform saves in an XML file, and
 * decides whether a shell command, a file path or an MCP tool call may run without asking the
 * user. The platform saves and restores one State object through getState and loadState, and the
 * accessors below read and write that object directly. A command check splits both the command and
 * the saved patterns into sub-commands with BashCommandSplitter, vetoes dangerous find/fd shapes,
 * and then requires every sub-command to match some saved glob. The add methods skip exact
 * duplicates, the set methods replace a whole list, and the list getters return copies.
 */
package com.syderix.sberai.agent.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.util.PatternUtil
import com.syderix.sberai.agent.services.BashCommandSplitter
import com.syderix.sberai.agent.services.CommandWildcardSuggester
import com.syderix.sberai.agent.services.SoundLauncherService
import com.syderix.sberai.agent.settings.ui.AutoApproveEntry

@Service(Service.Level.PROJECT)
@State(name = "TellaVanAgentSettings", storages = [Storage("tellaVan/agentSettings.xml")])
class AgentSettings : PersistentStateComponent<AgentSettings.State>, AutoApproveSink {
    /**
     * Every field has a default so the class can be built with no arguments, and the fields are
     * var so the platform serializer can fill them in on load.
     */
    data class State(
        var autoApproveEdits: Boolean = false,
        @Deprecated("to be removed")
        var useSubagents: Boolean = false,
        var autoApprovedReads: MutableList<AutoApproveEntry.Read> = mutableListOf(),
        var autoApprovedCommands: MutableList<AutoApproveEntry.Execute> = mutableListOf(),
        var autoApprovedMcpTools: MutableList<AutoApproveEntry.Mcp> = mutableListOf(),
        var isUseSoundNotifications: Boolean = true,
        var isShowAgentNotifications: Boolean = true,
        var pathSoundAgentToolApprovalRequested: String =
            SoundLauncherService.DEFAULT_PATH_SOUND_AGENT_TOOL_APPROVAL_REQUESTED,
        var pathSoundAgentTaskFinished: String = SoundLauncherService.DEFAULT_PATH_SOUND_AGENT_TASK_FINISHED,
        var pathSoundAgentWithError: String = SoundLauncherService.DEFAULT_PATH_SOUND_AGENT_WITH_ERROR,
        var selectedRequestedSound: String = "",
        var selectedFinishedSound: String = "",
        var selectedErrorSound: String = "",
        var isHeadlessMode: Boolean = false,
        // Persisted default scope for new auto-approve rules; defaults to project.
        var lastAutoApproveScope: RuleScope = RuleScope.PROJECT,
    )

    /**
     * Returns the live object rather than a copy, so the platform serializes whatever the setters
     * have written so far.
     */
    override fun getState(): State = state

    /**
     * Replaces the whole object; lists handed out earlier by the getters are copies and keep their
     * old contents.
     */
    override fun loadState(state: State) {
        this.state = state
    }

    /**
     * Holds the defaults until the platform calls loadState.
     */
    private var state = State()

    fun isAutoApproveEditsEnabled(): Boolean = state.autoApproveEdits

    fun setAutoApproveEditsEnabled(enabled: Boolean) {
        state.autoApproveEdits = enabled
    }

    fun isCommandAutoApproved(
        command: String,
        extraCommands: List<AutoApproveEntry.Execute> = emptyList(),
    ): Boolean {
        // The extra entries are supplied by the caller for this check only and are never
        // persisted; saved entries are checked alongside them.
        val combined = state.autoApprovedCommands + extraCommands
        // An exact string match on the whole command approves it unless it contains a dangerous
        // `find` / `fd` shape, so a saved compound command still matches verbatim even if
        // splitting would bail out.
        if (combined.any { it.pattern == command } && !containsDangerousFindOrFd(command)) return true
        // A command the splitter cannot parse is denied here, so only the exact-match path above
        // can approve it.
        return when (val split = BashCommandSplitter.split(command)) {
            is BashCommandSplitter.SplitResult.Bailout -> false

            is BashCommandSplitter.SplitResult.Success -> {
                val subCommands = split.subCommands
                // Without this guard, all() on an empty list would return true and approve a
                // command that contains nothing.
                if (subCommands.isEmpty()) return false
                // Pure-wildcard saved patterns are dropped so they cannot match every sub-command.
                val expandedPatterns = expandSavedPatterns(combined)
                // Every sub-command must pass; with the saved pattern "git *", the command "git
                // status && rm x" fails because "rm x" matches nothing.
                subCommands.all { subCommand ->
                    // Hardcoded veto: a dangerous `find` / `fd` shape is never
                    // auto-approved, even when a matching grant exists.
                    if (CommandWildcardSuggester.isDangerousFindOrFdInvocation(subCommand)) {
                        if (logger.isDebugEnabled) {
                            logger.debug(
                                "Sub-command vetoed (dangerous find/fd shape): '$subCommand' (from '$command')",
                            )
                        }
                        return@all false
                    }
                    // Each expanded pattern is tried on its own, so a saved compound pattern "a &&
                    // b" can approve "a" by itself.
                    val matched = expandedPatterns.any { matchesPattern(subCommand, it) }
                    if (!matched && logger.isDebugEnabled) {
                        logger.debug("Sub-command not auto-approved: '$subCommand' (from '$command')")
                    }
                    matched
                }
            }
        }
    }

    /**
     * Expand saved patterns one sub-command at a time, dropping any pattern
     * that is purely wildcard (`*`, `?`, or combinations) — that pattern would
     * otherwise blanket-whitelist whatever sub-command it tries to match.
     * Patterns that fail to split contribute nothing.
     */
    private fun expandSavedPatterns(commands: List<AutoApproveEntry.Execute>): List<String> {
        // Flattens every saved pattern into its sub-commands, so one saved entry can contribute
        // several patterns.
        return commands.flatMap { entry ->
            when (val split = BashCommandSplitter.split(entry.pattern)) {
                is BashCommandSplitter.SplitResult.Success -> split.subCommands.filterNot { isPureWildcardPattern(it) }
                is BashCommandSplitter.SplitResult.Bailout -> emptyList()
            }
        }
    }

    /**
     * When splitting bails out, the whole unsplit string is checked instead, so the exact-match
     * approval in isCommandAutoApproved still gets a veto check.
     */
    private fun containsDangerousFindOrFd(command: String): Boolean =
        when (val split = BashCommandSplitter.split(command)) {
            is BashCommandSplitter.SplitResult.Success ->
                split.subCommands.any { CommandWildcardSuggester.isDangerousFindOrFdInvocation(it) }
            is BashCommandSplitter.SplitResult.Bailout -> CommandWildcardSuggester.isDangerousFindOrFdInvocation(command)
        }

    private fun isPureWildcardPattern(pattern: String): Boolean {
        val trimmed = pattern.trim()
        // A blank pattern returns false; "* ?" counts as pure wildcard, while "ls *" does not.
        return trimmed.isNotEmpty() && trimmed.all { it == '*' || it == '?' || it.isWhitespace() }
    }

    override fun addAutoApprovedCommandPattern(pattern: String) {
        // The duplicate check compares the exact text, so "ls  *" and "ls *" are stored as two
        // separate entries.
        if (state.autoApprovedCommands.none { it.pattern == pattern }) {
            state.autoApprovedCommands.add(AutoApproveEntry.Execute(pattern))
        }
    }

    /**
     * Returns only the pattern strings, taken fresh from the current state.
     */
    override fun getAutoApprovedCommandPatterns(): List<String> = state.autoApprovedCommands.map { it.pattern }

    /**
     * Paths are not split; the saved read patterns and the extra reads are globbed directly
     * against the full path string.
     */
    fun isPathAutoApproved(
        path: String,
        extraReads: List<AutoApproveEntry.Read> = emptyList(),
    ): Boolean = (state.autoApprovedReads + extraReads).any { matchesPattern(path, it.pattern) }

    override fun addAutoApprovedPathPattern(pattern: String) {
        if (state.autoApprovedReads.none { it.pattern == pattern }) {
            state.autoApprovedReads.add(AutoApproveEntry.Read(pattern))
        }
    }

    /** Matches `(server, tool)` against any saved `Mcp` entry. Both fields
     *  are matched with the wildcard matcher — a bare `*` slot matches
     *  anything, so `(*, *)` is the catch-all grant and `(server, *)`
     *  approves every tool on a given server. */
    fun isMcpToolAutoApproved(
        server: String,
        tool: String,
        extraMcps: List<AutoApproveEntry.Mcp> = emptyList(),
    ): Boolean =
        (state.autoApprovedMcpTools + extraMcps).any {
            // For the saved entry ("github", "*"), the call ("github", "create_issue") matches,
            // but ("gitlab", "create_issue") does not.
            matchesPattern(server, it.server) && matchesPattern(tool, it.tool)
        }

    override fun addAutoApprovedMcpTool(
        server: String,
        tool: String,
    ) {
        // A pair counts as a duplicate only when both the server and the tool text are equal, so
        // ("s", "*") and ("s", "t") are both kept.
        if (state.autoApprovedMcpTools.none { it.server == server && it.tool == tool }) {
            state.autoApprovedMcpTools.add(AutoApproveEntry.Mcp(server, tool))
        }
    }

    /**
     * Returns a copy, so a settings UI can edit the list freely and commit the result through
     * setAutoApprovedPaths.
     */
    fun getAutoApprovedPaths(): List<AutoApproveEntry.Read> = state.autoApprovedReads.toList()

    fun setAutoApprovedPaths(entries: List<AutoApproveEntry.Read>) {
        // Clears and refills the same list instance rather than assigning a new one, so the State
        // object keeps its list reference.
        state.autoApprovedReads.clear()
        state.autoApprovedReads.addAll(entries)
    }

    /**
     * Returns a copy for the same reason as getAutoApprovedPaths.
     */
    fun getAutoApprovedCommands(): List<AutoApproveEntry.Execute> = state.autoApprovedCommands.toList()

    fun setAutoApprovedCommands(entries: List<AutoApproveEntry.Execute>) {
        state.autoApprovedCommands.clear()
        state.autoApprovedCommands.addAll(entries)
    }

    /**
     * Returns a copy for the same reason as getAutoApprovedPaths.
     */
    fun getAutoApprovedMcpTools(): List<AutoApproveEntry.Mcp> = state.autoApprovedMcpTools.toList()

    fun setAutoApprovedMcpTools(entries: List<AutoApproveEntry.Mcp>) {
        state.autoApprovedMcpTools.clear()
        state.autoApprovedMcpTools.addAll(entries)
    }

    /**
     * Read-only mirror of [AutoApprover.isAutoApproveEnabled].
     */
    internal val isAutoApproveEnabled: Boolean get() = AutoApprover.isAutoApproveEnabled()

    /**
     * Run [action] in a scope where auto-approve is forced on for the duration.
     * Delegates to [AutoApprover.withAutoApprove].
     */
    suspend fun <T> withAutoApprove(action: suspend () -> T): T = AutoApprover.withAutoApprove(action)

    /**
     * Glob matcher: `*` matches any sequence and `?` matches a single
     * character. A pattern with no wildcards is a literal equality check.
     */
    private fun matchesPattern(
        value: String,
        pattern: String,
    ): Boolean {
        // With no wildcard characters, plain equality is used and no regex is built.
        if (!pattern.contains('*') && !pattern.contains('?')) {
            return value == pattern
        }

        // PatternUtil.fromMask turns the mask into a regex and matches() must cover the whole
        // value, so "git *" matches "git status" but not "sudo git status".
        return PatternUtil.fromMask(pattern).matcher(value).matches()
    }

    /**
     * This property and the sound properties below write straight into state, so the change is
     * persisted the next time the platform saves.
     */
    var isUseSoundNotifications: Boolean
        get() = state.isUseSoundNotifications
        set(enabled) {
            state.isUseSoundNotifications = enabled
        }

    var isShowAgentNotifications: Boolean
        get() = state.isShowAgentNotifications
        set(enabled) {
            state.isShowAgentNotifications = enabled
        }

    var pathSoundAgentToolApprovalRequested: String
        get() = state.pathSoundAgentToolApprovalRequested
        set(path) {
            state.pathSoundAgentToolApprovalRequested = path
        }

    var pathSoundAgentTaskFinished: String
        get() = state.pathSoundAgentTaskFinished
        set(path) {
            state.pathSoundAgentTaskFinished = path
        }

    var pathSoundAgentWithError: String
        get() = state.pathSoundAgentWithError
        set(path) {
            state.pathSoundAgentWithError = path
        }

    var selectedRequestedSound: String
        get() = state.selectedRequestedSound
        set(value) {
            state.selectedRequestedSound = value
        }

    var selectedErrorSound: String
        get() = state.selectedErrorSound
        set(value) {
            state.selectedErrorSound = value
        }

    var selectedFinishedSound: String
        get() = state.selectedFinishedSound
        set(value) {
            state.selectedFinishedSound = value
        }

    /**
     * Read from the persisted state; it defaults to false.
     */
    fun isHeadlessMode(): Boolean = state.isHeadlessMode

    fun setIsHeadlessMode(isHeadlessMode: Boolean) {
        state.isHeadlessMode = isHeadlessMode
    }

    /**
     * Returns the scope that new auto-approve rules start with; it defaults to PROJECT.
     */
    fun getLastAutoApproveScope(): RuleScope = state.lastAutoApproveScope

    fun setLastAutoApproveScope(scope: RuleScope) {
        state.lastAutoApproveScope = scope
    }

    companion object {
        /**
         * Shared by all instances; isCommandAutoApproved builds its debug messages only when debug
         * logging is enabled.
         */
        private val logger = logger<AgentSettings>()

        /**
         * The service is registered at project level, so each project gets its own instance and
         * its own saved rules.
         */
        fun getInstance(project: Project): AgentSettings = project.service<AgentSettings>()
    }
}
