/*
 * Keeps an in-memory catalogue of chat slash-commands loaded from a server and turns typed queries
 * into command requests. fetchCommands replaces the whole catalogue in the background through
 * Fetcher and ChatCommandsRequestService. The lookup and matching methods read whichever map was
 * last published in the volatile commands field, so they return an empty result until a fetch has
 * completed. getCommand(query, …) splits the query into tokens, binds them to arguments by
 * position, fills in defaults, and adds the language entries.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.syderix.sberai.util.Fetcher
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.extention.dropPrefix
import com.syderix.sberai.widget.toolWindow.chat.util.ChatCommandUtils
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@Service
class ChatCommandService {

    data class Argument(
        val name: String,
        val description: String,
        val choices: Map<String, List<String>>
    ) {
        /**
         * Looks up choices under the language's modelValue, then under "default", then returns an
         * empty list; a language with no entry of its own also falls back to "default".
         */
        fun getChoices(language: Language?) = language?.let {
            choices[it.modelValue]
        } ?: choices["default"] ?: listOf()
    }

    data class ChatCommand(
        val command: String,
        val description: String,
        val arguments: List<Argument> = listOf(),
    ) {
        val inlineArguments
            get() = arguments.filterNot {
                // These two are filled in by getCommand from its own parameters, so they are left
                // out of positional binding.
                it.name in setOf("lang", "prog_lang")
            }

        /**
         * A command with no prog_lang argument accepts any language; otherwise the language must
         * be a key of its choices or listed under "default".
         */
        fun isSupportedLanguage(language: String): Boolean {
            val progLangArg = arguments.firstOrNull {
                it.name == "prog_lang"
            } ?: return true

            return if (progLangArg.choices.containsKey(language)) true
            else progLangArg.choices["default"]?.contains(language) ?: false
        }
    }

    @Volatile
    private var future: CompletableFuture<Void>? = null

    @Volatile
    var commands = emptyMap<String, ChatCommand>()
        private set

    fun getNames(
        progLanguage: Language?
    ) = commands.filterValues {
        progLanguage == null || it.isSupportedLanguage(progLanguage.modelValue)
    }.keys.toList()

    fun getDescription(
        command: String
    ) = commands[command]?.description

    fun getCommand(
        name: String
    ) = commands[name]

    /**
     * Matches by key prefix after removing one leading "/", so "" or "/" matches every command.
     */
    fun match(
        input: String
    ) = commands.asSequence()
        .filter { it.key.startsWith(input.removePrefix("/")) }
        .map { it.value }
        .toList()

    fun fetchCommands(
        url: String,
        onFinish: () -> Unit = {},
    ) {
        // Cancelling without interruption stops an older chain's thenAccept from overwriting a
        // newer catalogue if it has not yet run.
        future?.cancel(false)
        future = Fetcher.submit(
            {
                service<ChatCommandsRequestService>().fetch(
                    url = url
                )
            },
            5,
            TimeUnit.SECONDS
        ).thenAccept {
            // The map is built first and then assigned in one step, so readers see either the old
            // or the new catalogue; when two responses share a name, the last one wins.
            commands = it.associate { response ->
                response.name to ChatCommand(
                    command = response.name,
                    description = response.description,
                    arguments = response.vars.map { argument ->
                        Argument(
                            name = argument.name,
                            description = argument.description,
                            choices = argument.choices
                        )
                    }
                )
            }
            // Runs only when the fetch succeeds; on failure, commands keeps its previous value.
            onFinish()
        }
    }

    fun getCommand(
        query: String,
        naturalLanguage: String,
        language: Language? = null
    ): com.syderix.sberai.service.chat.model.ChatCommand? {
        val tokens = ChatCommandUtils.parse(query).takeIf { it.isNotEmpty() } ?: return null
        val commandName = tokens.getOrNull(0) ?: return null
        val command = getCommand(commandName.dropPrefix("/")) ?: return null

        // zip stops at the shorter list, so with one inline argument "/cmd a b" keeps only "a".
        val argsMap = tokens.drop(1)
            .zip(command.inlineArguments)
            .associate { (value, arg) ->
                arg.name to value
            }
            .toMutableMap()

        // Defaults apply only when no argument token was typed; a partial list leaves the
        // remaining arguments absent.
        if (argsMap.isEmpty()) {
            argsMap.putAll(
                command.inlineArguments.associate { argument ->
                    argument.name to argument.getChoices(language).firstOrNull().orEmpty()
                }
            )
        }

        // These overwrite any positional value under the same keys.
        language?.let {
            argsMap["prog_lang"] = language.modelValue
        }
        argsMap["lang"] = naturalLanguage

        return com.syderix.sberai.service.chat.model.ChatCommand(
            command.command,
            argsMap
        )
    }
}
