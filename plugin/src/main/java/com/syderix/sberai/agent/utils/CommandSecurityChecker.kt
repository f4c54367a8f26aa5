package com.syderix.sberai.agent.utils

/**
 * Checks if a command line contains or is based on commands from blacklist
 */
class CommandSecurityChecker(private val blacklist: List<String>) {

    // Pre-compiled regexes for blacklisted commands
    private val commandPatterns: List<CommandPattern> = parseCommands()

    /**
     * baseCommand is the first word of the entry and is reused by the bypass checks; original
     * keeps the trimmed entry.
     */
    private data class CommandPattern(
        val original: String,
        val pattern: Regex,
        val baseCommand: String
    )

    private fun parseCommands(): List<CommandPattern> {
        return blacklist.map { cmd ->
            val trimmed = cmd.trim()
            val parts = trimmed.split("\\s+".toRegex())

            val pattern = if (parts.isEmpty()) {
                CommandPattern(trimmed, Regex(""), "")
            } else if (parts.size == 1) {
                // Single command - use flexible word boundary detection
                val cmdPattern = Regex.escape(parts[0])
                // Match command at the start of a command or after separators, allowing for paths
                // Matches: command, /path/to/command, ./command, command;, command|, etc.
                val regex = Regex(
                    "(?:^|[;&|(]|\\s)(?:(?:\\./|\\.\\./|~/?|/)?[\\w/.-]*?/)?($cmdPattern)(?:\\s|$|[;&|)])",
                    RegexOption.IGNORE_CASE
                )
                // For example, "rm" matches "ls; /bin/rm x" and "sudo rm x", but not "rmdir x",
                // because whitespace, end or ;&| must follow.
                CommandPattern(trimmed, regex, parts[0])
            } else {
                // Command with arguments - escape each part and allow flexible whitespace
                val escapedParts = parts.map { Regex.escape(it) }
                // Arguments are joined by \s+, so "rm -rf" also matches "rm    -rf /".
                val flexiblePattern = escapedParts.joinToString("\\s+")
                // Must be at command position, allow path prefixes
                val regex = Regex(
                    "(?:^|[;&|(]|\\s)(?:(?:\\./|\\.\\./|~/?|/)?[\\w/.-]*?/)?($flexiblePattern)(?:\\s|$|[;&|)])",
                    RegexOption.IGNORE_CASE
                )
                CommandPattern(trimmed, regex, parts[0])
            }
            pattern
        }
    }

    /**
     * Checks if a command line contains or is based on blacklisted commands
     * @param command Full command line
     * @return true if command is blacklisted
     */
    fun isCommandBlacklisted(command: String): Boolean {
        // With an empty blacklist every command passes, including the base64 check below.
        if (commandPatterns.isEmpty()) {
            return false
        }

        val trimmedCommand = command.trim()
        // A blank command is never blacklisted.
        if (trimmedCommand.isEmpty()) {
            return false
        }

        // First, check if command is directly blacklisted
        val unquotedCommand = trimmedCommand.replace(Regex("[\\\\'\"]"), "")
        for (cmdPattern in commandPatterns) {
            if (cmdPattern.pattern.containsMatchIn(trimmedCommand) || cmdPattern.pattern.containsMatchIn(unquotedCommand)) {
                return true
            }
        }

        // Additional checks for various techniques to circumvent the blacklist
        return checkBypassTechniques(trimmedCommand)
    }

    /**
     * Checks for various techniques to bypass checking by using blacklisted commands
     */
    private fun checkBypassTechniques(command: String): Boolean {
        val lowerCommand = command.lowercase()

        for (cmdPattern in commandPatterns) {
            if (cmdPattern.baseCommand.isEmpty()) continue

            // Escaping keeps regex metacharacters in blacklist entries literal.
            val escapedBase = Regex.escape(cmdPattern.baseCommand)

            // 1. Check for quoted command name
            // Both: "command" with spaces around and "command" without spaces
            val quotedRegex = Regex("""['"`]\s*\b($escapedBase)\b\s*['"`]""", RegexOption.IGNORE_CASE)
            // Matching is purely textual, so a quoted mention such as echo 'rm' is flagged too.
            if (quotedRegex.containsMatchIn(lowerCommand)) return true

            // 2. Check for command substitution: $(command ...) or `command ...`
            val substitutionRegex = Regex("""\$\(.*?\b($escapedBase)\b.*?\)""", RegexOption.IGNORE_CASE)
            // The base command may appear anywhere inside $(...), not just first.
            if (substitutionRegex.containsMatchIn(lowerCommand)) return true

            val backtickRegex = Regex("""`.*?\b($escapedBase)\b.*?`""", RegexOption.IGNORE_CASE)
            if (backtickRegex.containsMatchIn(lowerCommand)) return true

            // 3. Check for variable expansion: ${command}...
            val varExpansionRegex = Regex("""\$\{.*?\b($escapedBase)\b.*?\}""", RegexOption.IGNORE_CASE)
            if (varExpansionRegex.containsMatchIn(lowerCommand)) return true

            // 4. Check for usage with command/exec/eval
            val wrapperRegex = Regex("""(?:command|exec|eval)\s+.*?\b($escapedBase)\b""", RegexOption.IGNORE_CASE)
            // This flags a base command appearing anywhere after command, exec or eval on the same
            // line.
            if (wrapperRegex.containsMatchIn(lowerCommand)) return true

            // 5. For multi-word commands, also check quoted/substituted versions
            if (cmdPattern.original.contains(" ")) {
                val parts = cmdPattern.original.split("\\s+".toRegex())
                if (parts.size >= 2) {
                    val flexiblePattern = parts.joinToString("\\s+") { Regex.escape(it) }

                    // Check quoted
                    val quotedMultiRegex = Regex("""['"`]\s*\b($flexiblePattern)\b\s*['"`]""", RegexOption.IGNORE_CASE)
                    if (quotedMultiRegex.containsMatchIn(lowerCommand)) return true

                    // Check substitution
                    val substMultiRegex = Regex("""\$\(\s*\b($flexiblePattern)\b.*?\)""", RegexOption.IGNORE_CASE)
                    // Unlike the single-word check, the phrase must directly follow "$(" and
                    // optional spaces.
                    if (substMultiRegex.containsMatchIn(lowerCommand)) return true
                }
            }
        }

        // 6. Check for base64 decoding
        if (Regex("base64\\s+(?:-d|--decode)", RegexOption.IGNORE_CASE).containsMatchIn(lowerCommand)) {
            // Any base64 decode is rejected whatever the blacklist holds, once it is non-empty.
            return true
        }

        return false
    }
}
