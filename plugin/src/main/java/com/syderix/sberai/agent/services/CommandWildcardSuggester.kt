/*
 * Turns one approved bash sub-command into an allowlist glob such as "git commit *", or returns
 * Suppress when the command looks risky. suggest tokenizes with a quote-aware tokenizer and
 * rejects env-assignment prefixes and find/fd calls with executing or deleting flags. It then
 * looks the binary up in registry and hands off to that rule's handler; unregistered binaries go
 * to suggestUnknown, which rejects wrapped dangerous binaries and calls suggest again on the
 * command a wrapper runs. choosePatternToPersist splits a full command with BashCommandSplitter
 * and returns the first sub-command pattern that the existing allowlist does not already match.
 * All shared state is read-only sets and maps.
 */
package com.syderix.sberai.agent.services

import com.intellij.util.PatternUtil

object CommandWildcardSuggester {

    /**
     * Pattern carries the glob to store; Suppress means no pattern may be offered for this
     * sub-command.
     */
    sealed interface Suggestion {
        data class Pattern(val pattern: String) : Suggestion
        data object Suppress : Suggestion
    }

    /**
     * Tells suggest how to treat a registered binary; for Custom, a null from build becomes
     * Suppress.
     */
    private sealed interface BinaryRule {
        data object Dangerous : BinaryRule
        data object BinaryOnly : BinaryRule
        data class WithSubcommands(val knownSubcommands: Set<String>) : BinaryRule
        data class Custom(val build: (List<String>) -> String?) : BinaryRule
    }

    /**
     * Matches subcommand-shaped tokens: "cherry-pick" and "v2" match, while "Foo", "./x" and "a.b"
     * do not.
     */
    private val verbHeuristicRegex = Regex("^[a-z][a-z0-9-]*$")
    /**
     * The ^ anchor plus containsMatchIn makes this a prefix test, so "FOO=1" and "PATH=/x:/y" both
     * count as assignments.
     */
    private val envAssignmentRegex = Regex("^[A-Za-z_][A-Za-z0-9_]*=")

    /**
     * Registered as Dangerous; suggest also matches these by basename, so "/bin/rm" is suppressed
     * too.
     */
    private val dangerousBinaries = setOf(
        "rm", "sudo", "chmod", "chown", "kill", "mv", "dd",
        "eval", "exec", "bash", "sh", "zsh", "ssh", "scp", "rsync",
        "export", "unset", "source", ".", "env"
    )

    /**
     * Any non-flag argument of an unregistered binary whose basename is in this set suppresses the
     * whole sub-command, for example "nohup /bin/bash run.sh".
     */
    private val dangerousWrappedBinaries = setOf(
        "rm", "sudo", "chmod", "chown", "kill", "mv", "dd",
        "bash", "sh", "zsh", "ssh", "scp", "rsync", "env"
    )

    private val shellExecutionWrappers = setOf("time", "command", "builtin")

    /**
     * Only checked as the first operand of a shell execution wrapper, so "time eval x" and
     * "command exec y" are suppressed.
     */
    private val shellBuiltinsAsWrappedDangerous = setOf("eval", "exec", "source", ".", "export", "unset")

    private val nonShellWrappers = setOf("nohup", "timeout", "xargs", "parallel", "nice", "stdbuf")

    /**
     * For these wrappers suggestUnknown builds the pattern from the command being wrapped and
     * keeps the wrapper's own leading tokens.
     */
    private val knownWrappers = shellExecutionWrappers + nonShellWrappers

    /**
     * These get the bare binary when there are no arguments, else "binary *", whatever the
     * arguments are.
     */
    private val binaryOnlyBinaries = setOf(
        "ls", "cat", "head", "tail", "wc", "grep", "rg", "which", "where",
        "file", "stat", "du", "df", "tree", "ps", "top", "pwd",
        "echo", "true", "false", "cd", "make", "mvn", "gradle", "./gradlew"
    )

    /**
     * Also catches the joined long forms, such as "--exec=rm".
     */
    private fun isFdDangerousFlag(token: String): Boolean =
        token in fdDangerousFlags ||
            token.startsWith("--exec=") ||
            token.startsWith("--exec-batch=")

    private val findDangerousFlags = setOf("-exec", "-execdir", "-ok", "-okdir", "-delete")

    private val fdDangerousFlags = setOf("-x", "--exec", "-X", "--exec-batch")

    /**
     * Returning null makes suggest answer Suppress: "find . -name x" gives "find *", while adding
     * "-delete" gives null.
     */
    private fun buildFindPattern(tokens: List<String>): String? {
        val hasDangerous = tokens.drop(1).any { it in findDangerousFlags }
        if (hasDangerous) return null
        return if (tokens.size > 1) "find *" else "find"
    }

    private fun buildFdPattern(tokens: List<String>): String? {
        val hasDangerous = tokens.drop(1).any { isFdDangerousFlag(it) }
        if (hasDangerous) return null
        return if (tokens.size > 1) "fd *" else "fd"
    }

    /**
     * Checks the binary itself by basename, then any find/fd token deeper in the arguments. For
     * example, "xargs find . -delete" is caught by the nested scan because its args are ["find",
     * ".", "-delete"].
     */
    fun isDangerousFindOrFdInvocation(subCommand: String): Boolean {
        val tokens = tokenize(subCommand.trim())
        if (tokens.isEmpty()) return false
        val args = tokens.drop(1)
        when (basename(tokens[0])) {
            "find" -> if (args.any { it in findDangerousFlags }) return true
            "fd" -> if (args.any { isFdDangerousFlag(it) }) return true
        }
        return containsWrappedDangerousFindOrFd(args)
    }

    /**
     * Every non-flag token whose basename is find or fd is checked against all tokens after it, so
     * in "echo find -delete" the text after echo counts as a find call.
     */
    private fun containsWrappedDangerousFindOrFd(args: List<String>): Boolean {
        for ((i, token) in args.withIndex()) {
            if (token.startsWith("-")) continue
            val base = basename(token)
            val rest = args.drop(i + 1)
            val dangerous = when (base) {
                "find" -> rest.any { it in findDangerousFlags }
                "fd" -> rest.any { isFdDangerousFlag(it) }
                else -> false
            }
            if (dangerous) return true
        }
        return false
    }

    /**
     * Global options listed in optionsWithArg are skipped together with their values before the
     * verb is taken. "docker exec web ls" has two tokens after exec and gives "docker exec * *";
     * "docker ps -a" gives "docker ps *".
     */
    private fun buildDockerPattern(tokens: List<String>): String? {
        val binary = tokens[0]
        val argTakers = optionsWithArg[binary].orEmpty()
        // Without a verb, as in "docker --host h", only the binary is returned.
        val verbIndex = firstNonFlagAfterBinary(tokens, argTakers) ?: return binary
        val verb = tokens[verbIndex]
        if (verb == "exec") {
            val tailCount = tokens.size - verbIndex - 1
            return when {
                tailCount >= 2 -> "$binary exec * *"
                tailCount == 1 -> "$binary exec *"
                else -> "$binary exec"
            }
        }
        if (verb in dockerVerbs || verbHeuristicRegex.matches(verb)) {
            val hasMore = verbIndex < tokens.size - 1
            return if (hasMore) "$binary $verb *" else "$binary $verb"
        }
        // A verb that is not verb-shaped keeps the whole command, rejoined with single spaces, so
        // quoting from the input is not preserved.
        return tokens.joinToString(" ")
    }

    /**
     * Two levels: "gh -R o/r pr view 12" skips -R and its value, finds area "pr" and verb "view",
     * and gives "gh pr view *". An area outside ghAreas is treated like a single verb: "gh
     * extension list" gives "gh extension *".
     */
    private fun buildGhPattern(tokens: List<String>): String? {
        val binary = tokens[0]
        val argTakers = optionsWithArg[binary].orEmpty()
        val areaIndex = firstNonFlagAfterBinary(tokens, argTakers) ?: return binary
        val area = tokens[areaIndex]
        if (area !in ghAreas) {
            if (verbHeuristicRegex.matches(area)) {
                val hasMore = areaIndex < tokens.size - 1
                return if (hasMore) "$binary $area *" else "$binary $area"
            }
            return tokens.joinToString(" ")
        }
        // The search starts after the area, so "gh pr --help" has no verb and yields "gh pr".
        val verbIndex = firstNonFlagAfter(tokens, areaIndex + 1, argTakers)
            ?: return "$binary $area"
        val verb = tokens[verbIndex]
        if (verbHeuristicRegex.matches(verb)) {
            val hasMore = verbIndex < tokens.size - 1
            return if (hasMore) "$binary $area $verb *" else "$binary $area $verb"
        }
        return tokens.joinToString(" ")
    }

    /**
     * Scans outside quotes: single quotes skip to the closing quote, and double quotes honour
     * backslash escapes. Any unquoted ';' or '|' counts as an operator. '&' counts unless it is
     * part of a redirection, so "cmd 2>&1" and "cmd &>log" return false, while "a && b" and "a &
     * b" return true. An unterminated quote swallows the rest of the text.
     */
    fun containsShellOperator(text: String): Boolean {
        var i = 0
        val n = text.length
        while (i < n) {
            val c = text[i]
            when (c) {
                '\'' -> { i++; while (i < n && text[i] != '\'') i++; if (i < n) i++ }
                '"' -> { i++; while (i < n && text[i] != '"') { if (text[i] == '\\' && i + 1 < n) i += 2 else i++ }; if (i < n) i++ }
                '\\' -> i += if (i + 1 < n) 2 else 1
                ';', '|' -> return true
                '&' -> {
                    // At either end of the text the missing neighbour is taken as a space, so a
                    // leading or trailing '&' counts as an operator.
                    val prev = if (i > 0) text[i - 1] else ' '
                    val next = if (i + 1 < n) text[i + 1] else ' '
                    if (prev != '>' && prev != '<' && next != '>') return true
                    i++
                }
                else -> i++
            }
        }
        return false
    }

    /**
     * Returns null when the splitter bails out, or when every sub-command is suppressed or already
     * covered. Coverage is tested on the sub-command text, not on the new pattern. With existing
     * "git status" and command "git status && npm test", the first part matches exactly and is
     * skipped, so "npm test" is returned.
     */
    fun choosePatternToPersist(command: String, existingPatterns: List<String>): String? {
        val abs = BashCommandSplitter.split(command)
        if (abs !is BashCommandSplitter.SplitResult.Success) return null
        val effectivePatterns = effectiveExistingPatterns(existingPatterns)
        for (sub in abs.subCommands) {
            val sug = suggest(sub)
            if (sug is Suggestion.Pattern) {
                val pat = sug.pattern
                val matchesExisting = effectivePatterns.any { matchesPattern(sub, it) }
                if (!matchesExisting) return pat
            }
        }
        return null
    }

    /**
     * Decides which pattern to persist for a single approved command.
     *
     * @param commandPattern an explicitly supplied pattern, or `null`
     * @param command full bash call (used as fallback when commandPattern is missing)
     * @param existingPatterns current allowlist for the fallback dedupe check; read only when needed
     */
    fun decidePatternToPersist(
        commandPattern: String?,
        command: String,
        existingPatterns: () -> List<String>,
    ): String? {
        // An explicit pattern wins even when blank; a blank one yields null without falling back
        // to command, and existingPatterns is never invoked.
        if (commandPattern != null) {
            return commandPattern.trim().takeIf { it.isNotEmpty() }
        }
        return choosePatternToPersist(command, existingPatterns())
    }

    /**
     * Each stored entry is split into its sub-commands, so an entry "a && b" covers "a" and "b"
     * separately. Wildcard-only pieces are dropped, and entries the splitter bails on contribute
     * nothing.
     */
    private fun effectiveExistingPatterns(patterns: List<String>): List<String> =
        patterns.flatMap { p ->
            when (val abs = BashCommandSplitter.split(p)) {
                is BashCommandSplitter.SplitResult.Success -> abs.subCommands
                    .filterNot { isPureWildcardPattern(it) }
                is BashCommandSplitter.SplitResult.Bailout -> emptyList()
            }
        }

    /**
     * Patterns that are only `*` / `?` / whitespace (e.g. a `*` entry) must not
     * block per-sub-command suggestions — they would match every command like
     * `rm -rf /tmp/foo`.
     */
    private fun isPureWildcardPattern(pattern: String): Boolean {
        // A whitespace-only entry trims to empty and is not treated as a wildcard.
        val trimmed = pattern.trim()
        return trimmed.isNotEmpty() && trimmed.all { it == '*' || it == '?' || it.isWhitespace() }
    }

    /**
     * Without wildcards only exact equality counts. Otherwise the IntelliJ mask is used, in which
     * '*' matches any run and '?' one character, and matches() requires the whole value to fit.
     */
    private fun matchesPattern(value: String, pattern: String): Boolean {
        if (!pattern.contains('*') && !pattern.contains('?')) return value == pattern
        return PatternUtil.fromMask(pattern).matcher(value).matches()
    }

    /**
     * The order of checks matters. Env prefixes and dangerous find/fd usage are rejected before
     * the registry is consulted, so they apply to every binary.
     */
    fun suggest(subCommand: String): Suggestion {
        val trimmed = subCommand.trim()
        if (trimmed.isEmpty()) return Suggestion.Suppress

        val tokens = tokenize(trimmed)
        if (tokens.isEmpty()) return Suggestion.Suppress

        val binary = tokens[0]
        // Only the first token is tested, so "FOO=1 make" is suppressed rather than treated as a
        // make call.
        if (envAssignmentRegex.containsMatchIn(binary)) return Suggestion.Suppress

        if (isDangerousFindOrFdInvocation(trimmed)) return Suggestion.Suppress

        // The exact token is tried first; the basename fallback accepts only Dangerous, so
        // "/usr/bin/git status" falls through to suggestUnknown while "/bin/rm x" is suppressed.
        val rule = registry[binary]
            ?: registry[basename(binary)]?.takeIf { it == BinaryRule.Dangerous }

        return when (rule) {
            BinaryRule.Dangerous -> Suggestion.Suppress
            // "ls -la" gives "ls *"; a bare "ls" stays "ls".
            BinaryRule.BinaryOnly -> Suggestion.Pattern(if (tokens.size > 1) "$binary *" else binary)
            is BinaryRule.Custom -> rule.build(tokens)?.let { Suggestion.Pattern(it) }
                ?: Suggestion.Suppress
            is BinaryRule.WithSubcommands -> suggestWithSubcommands(binary, tokens, rule.knownSubcommands, trimmed)
            null -> suggestUnknown(binary, tokens, trimmed)
        }
    }

    /**
     * Only a slash with something after it is stripped: "/bin/rm" gives "rm", while "dir/" and
     * "rm" come back unchanged.
     */
    private fun basename(path: String): String {
        val slash = path.lastIndexOf('/')
        return if (slash in 0 until path.length - 1) path.substring(slash + 1) else path
    }

    /**
     * "git -C repo commit -m x" skips -C and its value, finds "commit" and gives "git commit *";
     * "git status" gives "git status". A first operand that is not verb-shaped returns the trimmed
     * original text, quotes included.
     */
    private fun suggestWithSubcommands(
        binary: String,
        tokens: List<String>,
        known: Set<String>,
        literal: String
    ): Suggestion {
        val argTakers = optionsWithArg[binary].orEmpty()
        val verbIndex = firstNonFlagAfterBinary(tokens, argTakers) ?: return Suggestion.Pattern(binary)
        val verb = tokens[verbIndex]
        val isVerbShape = verb in known || verb.matches(verbHeuristicRegex)
        if (!isVerbShape) return Suggestion.Pattern(literal)
        val hasMoreAfterVerb = verbIndex < tokens.size - 1
        return Suggestion.Pattern(if (hasMoreAfterVerb) "$binary $verb *" else "$binary $verb")
    }

    /**
     * The checks run in a fixed order, and each rejection happens before any recursion. The final
     * fallback always appends " *" after a verb-shaped operand, even when nothing follows it: "foo
     * bar" gives "foo bar *".
     */
    private fun suggestUnknown(binary: String, tokens: List<String>, literal: String): Suggestion {
        val args = tokens.drop(1)

        if (args.any { !it.startsWith("-") && basename(it) in dangerousWrappedBinaries }) {
            return Suggestion.Suppress
        }

        if (containsWrappedDangerousFindOrFd(args)) return Suggestion.Suppress

        // Only the first non-flag, non-assignment operand is examined, so "command command x" is
        // suppressed.
        if (binary in shellExecutionWrappers) {
            val operand = args.firstOrNull { !it.startsWith("-") && !envAssignmentRegex.containsMatchIn(it) }
            if (operand != null) {
                val operandBase = basename(operand)
                if (operandBase in shellBuiltinsAsWrappedDangerous || operandBase in shellExecutionWrappers) {
                    return Suggestion.Suppress
                }
            }
        }

        // innerStart indexes args, so innerStart + 1 is its position in tokens. "timeout 5 make
        // build" has innerStart 1, wrapper tokens ["timeout", "5"] and inner command "make build",
        // and gives "timeout 5 make *".
        if (binary in knownWrappers) {
            val innerStart = findInnerCommandStart(binary, args)
            if (innerStart != null) {
                val wrapperTokens = tokens.subList(0, innerStart + 1)
                val innerTokens = tokens.subList(innerStart + 1, tokens.size)
                // The inner tokens are rejoined with spaces and tokenized again by suggest, so the
                // recursion sees already unquoted text.
                val innerLiteral = innerTokens.joinToString(" ")
                val innerSug = suggest(innerLiteral)
                return when (innerSug) {
                    is Suggestion.Pattern -> Suggestion.Pattern(
                        wrapperTokens.joinToString(" ") + " " + innerSug.pattern
                    )
                    Suggestion.Suppress -> Suggestion.Suppress
                }
            }
        }

        // No optionsWithArg lookup happens here, so every flag is skipped alone.
        val verbIndex = firstNonFlagAfterBinary(tokens) ?: return Suggestion.Pattern(binary)
        val verb = tokens[verbIndex]
        if (!verb.matches(verbHeuristicRegex)) return Suggestion.Pattern(literal)
        return Suggestion.Pattern("$binary $verb *")
    }

    /**
     * A whole number with an optional single unit letter: "30" and "5m" match, while "1.5s" does
     * not.
     */
    private val timeoutDurationRegex = Regex("^\\d+([smhd])?$")

    /**
     * After stripping flags and env assignments at [args] for a known wrapper, return the index of
     * the inner command's binary token, or null if none. For `timeout`, treats the duration
     * (e.g. `5`, `5s`) as not a command. Called after [suggestUnknown] has already rejected
     * dangerous inner commands.
     */
    private fun findInnerCommandStart(wrapper: String, args: List<String>): Int? {
        // The duration check only runs for timeout, and only right after the first run of flags
        // and assignments.
        var i = skipFlagsAndEnvAssignments(args, 0)
        if (wrapper == "timeout" && i < args.size && args[i].matches(timeoutDurationRegex)) {
            i = skipFlagsAndEnvAssignments(args, i + 1)
        }
        return if (i < args.size) i else null
    }

    // Known binaries where specific flags consume the next token as their argument.
    // Used when locating the subcommand for registered binaries.
    private val optionsWithArg: Map<String, Set<String>> = mapOf(
        "git" to setOf("-C", "-c"),
        "docker" to setOf("-H", "--host", "--context", "--config", "--log-level"),
        "gh" to setOf("-R", "--repo"),
        // Node package managers
        "npm" to setOf("--prefix"),
        "yarn" to setOf("--cwd"),
        "pnpm" to setOf("--dir", "-C"),
        // Kubernetes
        "kubectl" to setOf("-n", "--namespace", "--context", "--kubeconfig"),
    )

    /**
     * Returns the first index holding neither a flag nor an assignment, or args.size when there is
     * none.
     */
    private fun skipFlagsAndEnvAssignments(args: List<String>, start: Int): Int {
        var i = start
        while (i < args.size && (args[i].startsWith("-") || envAssignmentRegex.containsMatchIn(args[i]))) {
            i++
        }
        return i
    }

    private fun firstNonFlagAfterBinary(tokens: List<String>, argTakers: Set<String> = emptySet()): Int? =
        firstNonFlagAfter(tokens, 1, argTakers)

    /**
     * A flag in argTakers also skips its value; if it is the last token, only it is skipped.
     * Joined forms such as "--repo=x" are not in the sets and are skipped as single flags. Returns
     * null when only flags remain.
     */
    private fun firstNonFlagAfter(tokens: List<String>, startIndex: Int, argTakers: Set<String> = emptySet()): Int? {
        var i = startIndex
        while (i < tokens.size) {
            val t = tokens[i]
            if (!t.startsWith("-")) return i
            i += if (t in argTakers && i + 1 < tokens.size) 2 else 1
        }
        return null
    }

    // Simplified bash quoting: strips outer quotes, preserves inner spaces, processes escapes.
    // Does NOT handle ANSI-C $'...' or command substitution.
    internal fun tokenize(subCommand: String): List<String> {
        // Quoted and unquoted pieces next to each other join into one token: a"b c"d gives "ab
        // cd". An empty pair of quotes still yields an empty token, because inToken is set.
        val tokens = mutableListOf<String>()
        val current = StringBuilder()
        var inToken = false
        var i = 0
        val n = subCommand.length

        while (i < n) {
            val c = subCommand[i]
            when {
                c.isWhitespace() -> {
                    if (inToken) {
                        tokens.add(current.toString())
                        current.clear()
                        inToken = false
                    }
                    i++
                }
                // Single quotes copy everything literally up to the closing quote; an unterminated
                // quote consumes the rest of the input.
                c == '\'' -> {
                    inToken = true
                    i++
                    while (i < n && subCommand[i] != '\'') {
                        current.append(subCommand[i])
                        i++
                    }
                    if (i < n) i++
                }
                c == '"' -> {
                    inToken = true
                    i++
                    while (i < n && subCommand[i] != '"') {
                        // Inside double quotes a backslash always drops itself and keeps the next
                        // character, whatever that character is.
                        if (subCommand[i] == '\\' && i + 1 < n) {
                            current.append(subCommand[i + 1])
                            i += 2
                        } else {
                            current.append(subCommand[i])
                            i++
                        }
                    }
                    if (i < n) i++
                }
                // A lone backslash at the very end is dropped and starts no token.
                c == '\\' -> {
                    if (i + 1 < n) {
                        inToken = true
                        current.append(subCommand[i + 1])
                        i += 2
                    } else {
                        i++
                    }
                }
                else -> {
                    inToken = true
                    current.append(c)
                    i++
                }
            }
        }

        // Flushes the final token, since the input rarely ends in whitespace.
        if (inToken) tokens.add(current.toString())
        return tokens
    }

    /**
     * Only these first operands make gh look for a second-level verb.
     */
    private val ghAreas = setOf("pr", "issue", "repo", "auth", "release", "workflow", "run", "api", "gist")

    private val dockerVerbs = setOf(
        "run", "exec", "ps", "images", "build", "pull", "push", "logs", "inspect",
        "stop", "start", "rm", "rmi", "compose", "system", "network", "volume"
    )

    private val nodePackageVerbs = setOf(
        "install", "i", "ci", "add", "remove", "rm", "run", "test", "exec",
        "publish", "uninstall", "update", "outdated", "audit", "dedupe",
        "link", "unlink", "init", "create", "start", "build"
    )

    private val pythonPackageVerbs = setOf(
        "install", "uninstall", "list", "show", "freeze", "run", "add", "remove", "sync", "lock"
    )

    private val cargoVerbs = setOf(
        "build", "run", "test", "check", "clippy", "fmt", "add", "remove", "update",
        "publish", "install", "doc", "bench"
    )

    private val goVerbs = setOf(
        "build", "run", "test", "get", "install", "mod", "vet", "fmt", "generate", "tool"
    )

    private val brewVerbs = setOf(
        "install", "uninstall", "upgrade", "update", "list", "info", "search",
        "tap", "untap", "services"
    )

    private val gitVerbs = setOf(
        "status", "diff", "log", "show", "add", "commit", "push", "pull", "fetch",
        "checkout", "switch", "restore", "branch", "stash", "rebase", "merge",
        "reset", "tag", "clone", "remote", "cherry-pick", "revert", "blame",
        "bisect", "worktree", "submodule", "config", "init"
    )

    private val kubectlVerbs = setOf(
        "get", "describe", "logs", "exec", "apply", "delete", "create", "edit",
        "port-forward", "rollout", "scale", "config"
    )

    private val dockerComposeVerbs = setOf(
        "up", "down", "build", "logs", "exec", "ps", "restart", "pull"
    )

    /**
     * Object properties initialize in declaration order, so this map must stay below every set it
     * reads. Later puts would overwrite earlier ones for the same key.
     */
    private val registry: Map<String, BinaryRule> = buildMap {
        for (name in dangerousBinaries) put(name, BinaryRule.Dangerous)
        for (name in binaryOnlyBinaries) put(name, BinaryRule.BinaryOnly)

        for (name in listOf("npm", "yarn", "pnpm", "bun")) put(name, BinaryRule.WithSubcommands(nodePackageVerbs))
        for (name in listOf("pip", "pip3", "uv", "poetry")) put(name, BinaryRule.WithSubcommands(pythonPackageVerbs))

        put("cargo", BinaryRule.WithSubcommands(cargoVerbs))
        put("go", BinaryRule.WithSubcommands(goVerbs))
        put("brew", BinaryRule.WithSubcommands(brewVerbs))
        put("git", BinaryRule.WithSubcommands(gitVerbs))
        put("kubectl", BinaryRule.WithSubcommands(kubectlVerbs))
        put("docker-compose", BinaryRule.WithSubcommands(dockerComposeVerbs))

        // Docker, gh, find and fd need more than one verb level or flag checks, so they use
        // dedicated builders.
        put("docker", BinaryRule.Custom(::buildDockerPattern))
        put("gh", BinaryRule.Custom(::buildGhPattern))
        put("find", BinaryRule.Custom(::buildFindPattern))
        put("fd", BinaryRule.Custom(::buildFdPattern))
    }
}
