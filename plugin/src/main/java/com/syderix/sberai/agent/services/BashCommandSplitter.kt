package com.syderix.sberai.agent.services

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug

/**
 * Splits a bash command into a list of sub-commands by walking characters and tracking quote/escape state.
 * Separates on &&, ||, |, |&, &, ;, and \n when outside quotes. Strips leading environment variable assignments.
 * Returns Bailout if the command contains subshells, command substitutions, backticks, heredocs, or unterminated quotes.
 */
object BashCommandSplitter {

    private val logger = Logger.getInstance(BashCommandSplitter::class.java)

    /** Result of splitting a bash command into sub-commands. */
    sealed interface SplitResult {
        data class Success(val subCommands: List<String>) : SplitResult
        data class Bailout(val reason: BailoutReason) : SplitResult
    }

    enum class BailoutReason {
        SUBSHELL,
        COMMAND_SUBSTITUTION,
        BACKTICK,
        HEREDOC,
        UNTERMINATED_QUOTE,
        UNTERMINATED_ESCAPE,
        MALFORMED_OPERATOR,
        EMPTY_AFTER_ENV_STRIP
    }

    // Internal separator type tracking
    private enum class Sep {
        AND,        // &&
        OR,         // ||
        PIPE,       // |
        PIPE_AMP,   // |&
        SEMI,       // ;
        NEWLINE,    // \n
        AMP,        // & (background or fd redirect)
        NONE        // end of input
    }

    private data class RawPiece(val text: String, val separatorAfter: Sep)

    // Regex for leading env var assignments: NAME=value PREFIX (or end of piece)
    // - NAME: [A-Za-z_][A-Za-z0-9_]* (POSIX portable), uppercase + lowercase
    // - value: any non-whitespace sequence (including empty)
    // - must be followed by whitespace or end of piece
    // Accept any NAME at syntactic level; blocklist applied separately
    private val envPrefixRegex = Regex("""^([A-Za-z_][A-Za-z0-9_]*)=(\S*)(\s+|$)""")

    private val dangerousEnvNames = setOf(
        "PATH", "IFS", "ENV", "BASH_ENV", "BASH_XTRACEFD", "PROMPT_COMMAND", "PS4",
        "EDITOR", "VISUAL", "PAGER", "MANPAGER",
        "GIT_SSH", "GIT_SSH_COMMAND", "GIT_EXTERNAL_DIFF", "GIT_PAGER", "GIT_EDITOR",
        "GIT_CONFIG", "GIT_PROXY_COMMAND", "GIT_ASKPASS", "SSH_ASKPASS",
        "GIT_EXEC_PATH", "LESSOPEN", "LESSCLOSE", "LESSEDIT",
        "NODE_OPTIONS", "PYTHONPATH", "PERL5LIB", "RUBYLIB", "RUBYOPT",
        "CLASSPATH", "JAVA_TOOL_OPTIONS", "_JAVA_OPTIONS", "MAVEN_OPTS", "GRADLE_OPTS",
        "JAVA_OPTS", "JDK_JAVA_OPTIONS",
        "GIT_SEQUENCE_EDITOR"
    )

    private val dangerousEnvNamePrefixes = listOf("LD_", "DYLD_", "BASH_FUNC_", "GIT_CONFIG_")

    // Values limited to safe chars to prevent $(cmd), `cmd`, $((cmd))
    private const val safeEnvValueChars = "_.,@%+=-:/"

    /** Splits command into sub-commands at top-level operators. Quotes and escapes preserved; comments stripped. */
    fun split(command: String): SplitResult {
        // Phase 1: Tokenize at top level, splitting on operators outside quotes
        // and tracking which operator separates which pieces.
        val raw = mutableListOf<RawPiece>()
        val current = StringBuilder()
        var i = 0
        val n = command.length
        // Index in command of the most recent character taken literally after a top-level backslash
        var escapedAt = -1

        while (i < n) {
            val c = command[i]

            when {
                // --- Escape ---
                c == '\\' -> {
                    if (i + 1 >= n) return bail(BailoutReason.UNTERMINATED_ESCAPE, command)
                    // The escaped character is appended raw, so "a\;b" stays one piece.
                    current.append(c); current.append(command[++i])
                    escapedAt = i
                    i++
                }

                // --- ANSI-C quote $'...' (backslash escapes apply inside) ---
                c == '$' && i + 1 < n && command[i + 1] == '\'' -> {
                    current.append(c); current.append(command[++i]); i++
                    while (i < n && command[i] != '\'') {
                        if (command[i] == '\\' && i + 1 < n) {
                            current.append(command[i]); current.append(command[++i])
                            i++
                        } else {
                            current.append(command[i]); i++
                        }
                    }
                    if (i >= n) return bail(BailoutReason.UNTERMINATED_QUOTE, command)
                    current.append(command[i]); i++
                }

                // --- Single quote ---
                c == '\'' -> {
                    current.append(c); i++
                    while (i < n && command[i] != '\'') { current.append(command[i]); i++ }
                    if (i >= n) return bail(BailoutReason.UNTERMINATED_QUOTE, command)
                    current.append(command[i]); i++
                }

                // --- Double quote ---
                c == '"' -> {
                    current.append(c); i++
                    while (i < n && command[i] != '"') {
                        // A backslash consumes the next character, so \" does not close the quote
                        // and \$( is not treated as substitution. A backslash as the last
                        // character falls through and ends in UNTERMINATED_QUOTE.
                        if (command[i] == '\\' && i + 1 < n) {
                            current.append(command[i]); current.append(command[++i])
                            i++
                        } else if (command[i] == '$' && i + 1 < n && command[i + 1] == '(') {
                            return bail(BailoutReason.COMMAND_SUBSTITUTION, command)
                        } else if (command[i] == '`') {
                            return bail(BailoutReason.BACKTICK, command)
                        } else {
                            current.append(command[i]); i++
                        }
                    }
                    if (i >= n) return bail(BailoutReason.UNTERMINATED_QUOTE, command)
                    current.append(command[i]); i++
                }

                // --- $( command substitution ---
                c == '$' && i + 1 < n && command[i + 1] == '(' -> {
                    return bail(BailoutReason.COMMAND_SUBSTITUTION, command)
                }

                // --- Backtick ---
                c == '`' -> return bail(BailoutReason.BACKTICK, command)

                // --- Subshell parenthesis ---
                c == '(' -> return bail(BailoutReason.SUBSHELL, command)

                // --- Heredoc << ---
                c == '<' && i + 1 < n && command[i + 1] == '<' -> {
                    return bail(BailoutReason.HEREDOC, command)
                }

                // --- && ---
                c == '&' && i + 1 < n && command[i + 1] == '&' -> {
                    raw.add(RawPiece(current.toString(), Sep.AND))
                    current.clear(); i += 2
                }

                // --- &> (stdout+stderr redirect op) ---
                c == '&' && i + 1 < n && command[i + 1] == '>' -> {
                    // This branch must come before the fd-redirect and lone-& cases. Otherwise
                    // "cmd &>out" would split into "cmd" and ">out" at a background separator.
                    current.append(c); i++  // Append & only; let next iterator append >
                }

                // --- || ---
                c == '|' && i + 1 < n && command[i + 1] == '|' -> {
                    raw.add(RawPiece(current.toString(), Sep.OR))
                    current.clear(); i += 2
                }

                // Check if & follows > or < (part of fd-specific redirect like 2>&1, 1>&2)
                // This only catches the & character; subsequent digits append normally
                c == '&' && current.isNotEmpty() && escapedAt != i - 1 && (current.last() == '>' || current.last() == '<') -> {
                    // Keeps "2>&1" and "1>&2" in one piece. "&&" is tested earlier, so ">&&" still
                    // splits as AND.
                    current.append(c); i++
                }

                // --- | followed by & ---
                c == '|' && i + 1 < n && command[i + 1] == '&' -> {
                    raw.add(RawPiece(current.toString(), Sep.PIPE_AMP))
                    current.clear(); i += 2
                }

                // --- standalone | (also acts as fd redirect continuation) ---
                c == '|' -> {
                    if (current.isNotEmpty() && escapedAt != i - 1 && current.last() == '>') {
                        // >| redirect, not a pipe
                        current.append(c); i++
                    } else {
                        raw.add(RawPiece(current.toString(), Sep.PIPE))
                        current.clear(); i++
                    }
                }

                // --- ; ---
                c == ';' -> {
                    raw.add(RawPiece(current.toString(), Sep.SEMI))
                    current.clear(); i++
                }

                // --- \n ---
                c == '\n' -> {
                    raw.add(RawPiece(current.toString(), Sep.NEWLINE))
                    current.clear(); i++
                }

                // --- Comment: only when preceded by whitespace or at start of piece ---
                c == '#' -> {
                    // A '#' inside a word, as in "a#b", is literal. Otherwise the rest of the line
                    // is dropped, but the newline is left unread so it still ends the piece as
                    // NEWLINE.
                    if (escapedAt == i - 1 || (current.isNotEmpty() && !current.last().isWhitespace())) {
                        current.append(c); i++
                    } else {
                        // Skip until newline
                        while (i < n && command[i] != '\n') { i++ }
                        // newline will be processed in next iteration
                    }
                }

                // --- & alone (background or ambiguous, e.g., fd redirect) ---
                c == '&' -> {
                    raw.add(RawPiece(current.toString(), Sep.AMP))
                    // A lone '&' ends the piece, so "sleep 1 & echo" yields "sleep 1" and "echo".
                    current.clear(); i++
                }

                // --- All other characters ---
                else -> {
                    current.append(c); i++
                }
            }
        }

        // Last piece
        raw.add(RawPiece(current.toString(), Sep.NONE))

        // Phase 2: Strip env prefixes and check for malformed operators
        // Track previous operator separators to detect ALL chain positions,
        // not just the first (e.g., `ls && ; echo x` should reject at the kept-list stage).
        val result = mutableListOf<String>()
        // Starts as NONE so that leading empty pieces are accepted.
        var previousSep = Sep.NONE
        for (piece in raw) {
            val trimmed = piece.text.trim()
            if (trimmed.isEmpty()) {
                // Empty pieces are OK if they come from newline separators (e.g., trailing \n, comment-stripped lines)
                // But fail if they directly follow a logical operator to prevent soft-swallowing `a || ; b`
                val separatorStaysEmpty = isLogical(piece.separatorAfter)
                val previousIsLogical = isLogical(previousSep)

                // An empty piece that ends in &&, ||, | or |& bails, as in "|| b" or "a && && b".
                // AMP, SEMI and NEWLINE are not logical, so "a &" and "; a" pass.
                if (separatorStaysEmpty) {
                    // Current piece is empty AND contributes a logical separator (||, &&, |, |&)
                    return bail(BailoutReason.MALFORMED_OPERATOR, command)
                }
                // previousSep is not updated on the newline path. So "a &&\n\n b" is accepted,
                // while "a &&\n; b" and a trailing "a &&" are rejected.
                if (previousIsLogical) {
                    // Current piece is empty AND follows a logical operator
                    if (piece.separatorAfter == Sep.NEWLINE) {
                        // Newline after operator: keep waiting for the operand on a later line
                        continue
                    }
                    // Operator at end of input or followed by non-newline → malformed
                    return bail(BailoutReason.MALFORMED_OPERATOR, command)
                }
                // Empty piece at newline/semi boundary between non-operator contexts is OK
                previousSep = piece.separatorAfter
                continue
            }

            // Strip leading env var assignments (may have multiple: FOO=a BAR=b cmd args...)
            val stripped = stripEnvPrefix(trimmed)
                ?: return bail(BailoutReason.EMPTY_AFTER_ENV_STRIP, command)

            // Only sub-command texts are returned. The separators between them are discarded.
            result.add(stripped)
            previousSep = piece.separatorAfter
        }

        return SplitResult.Success(result)
    }

    private fun bail(reason: BailoutReason, command: String): SplitResult.Bailout {
        // The lambda runs only when debug logging is enabled, and it logs the full command text.
        logger.debug { "BashCommandSplitter bailout: $reason in '$command'" }
        return SplitResult.Bailout(reason)
    }

    private fun isLogical(sep: Sep): Boolean = sep == Sep.AND || sep == Sep.OR || sep == Sep.PIPE || sep == Sep.PIPE_AMP

    /** Strips supported leading env var assignments (NAME=value) or returns null if command empty. */
    private fun stripEnvPrefix(piece: String): String? {
        var current = piece
        while (true) {
            // The regex is anchored and consumes the trailing whitespace, so each pass removes one
            // assignment. For example, "FOO=a BAR=b make" gives "make", while "PATH=/x ls" and
            // "X=$HOME ls" stay whole.
            val match = envPrefixRegex.find(current) ?: break
            val name = match.groupValues[1]
            val value = match.groupValues[2]

            if (isDangerousEnvName(name) || !isSafeEnvValue(value)) {
                // Stop stripping; the unsafe assignment stays part of the sub-command
                break
            }

            // A bare assignment such as "FOO=bar" matches up to end of input, which leaves "" and
            // makes split bail with EMPTY_AFTER_ENV_STRIP.
            current = current.substring(match.range.last + 1)
        }
        return current.ifEmpty { null }
    }

    private fun isDangerousEnvName(name: String): Boolean =
        name in dangerousEnvNames || dangerousEnvNamePrefixes.any { name.startsWith(it) }

    private fun isSafeEnvValue(value: String): Boolean =
        value.all { it.isLetterOrDigit() || it in safeEnvValueChars }
}
