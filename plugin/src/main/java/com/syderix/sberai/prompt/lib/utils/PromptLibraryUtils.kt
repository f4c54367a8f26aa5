/*
 * Manages a prompt library of groups keyed by UUID: it exports groups to XML and imports them
 * back, merges two libraries, and adds prompts to the chat actions group before opening its
 * settings page. Export turns UUID keys into strings, wraps them in PromptLibraryFile and writes
 * the serialized XML to the chosen file. Import runs the same path in reverse and drops any key
 * that is not a valid UUID. The merge always lets the first map win: where a group exists in both
 * maps, its prompts are matched by name.
 */
package com.syderix.sberai.prompt.lib.utils

import com.intellij.openapi.components.service
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.JDOMUtil
import com.intellij.util.xmlb.XmlSerializer
import com.intellij.util.xmlb.annotations.XMap
import com.syderix.sberai.prompt.lib.KnownPromptGroups
import com.syderix.sberai.prompt.lib.StoredPrompt
import com.syderix.sberai.prompt.lib.StoredPromptGroup
import com.syderix.sberai.prompt.lib.service.PromptLibrarySettings
import com.syderix.sberai.prompt.lib.ui.PromptLibraryConfigurable
import com.syderix.sberai.prompt.lib.ui.PromptTree
import com.syderix.sberai.widget.TellaVanBundle
import java.io.File
import java.nio.file.Path
import java.util.UUID

/**
 * Utilities for managing prompt library.
 */
object PromptLibraryUtils {

    data class PromptLibraryFile(
        @XMap
        val groups: MutableMap<String, StoredPromptGroup> = mutableMapOf()
    )

    private val EXTENSIONS: Set<String> = setOf("xml")
    private const val DEFAULT_EXPORT_FILE_NAME = "TellaVanPromptLibrary.xml"

    private val SAVE_DESCRIPTOR = FileSaverDescriptor(
        TellaVanBundle.message("giga.code.prompt.library.export.dialog-title"),
        TellaVanBundle.message("giga.code.prompt.library.export.dialog-description"), EXTENSIONS.first()
    )

    /**
     * Lets the user pick one file and no folders, and only shows files whose extension is in
     * EXTENSIONS.
     */
    private val OPEN_DESCRIPTOR =
        FileChooserDescriptor(
            true, false, false, false, false, false
        ).withFileFilter { EXTENSIONS.contains(it.extension) }

    fun toStoredMap(value: Map<UUID, StoredPromptGroup>): Map<String, StoredPromptGroup> =
        value.mapKeys { it.key.toString() }

    /**
     * Entries whose key fails UUID parsing are skipped without error. For example, keys {"abc",
     * valid-uuid} give a one-entry map.
     */
    fun toMap(value: Map<String, StoredPromptGroup>): Map<UUID, StoredPromptGroup> =
        value.mapNotNull { entry ->
            val uid = try {
                UUID.fromString(entry.key)
            } catch (e: IllegalArgumentException) {
                null
            }
            uid?.let { it to entry.value }
        }.toMap()

    /**
     * Returns null if the user cancels the save dialog.
     */
    fun chooseFileToExport(): File? =
        FileChooserFactory.getInstance().createSaveFileDialog(SAVE_DESCRIPTOR, null)
            .save(DEFAULT_EXPORT_FILE_NAME)?.file

    fun export(destination: File, groups: Map<UUID, StoredPromptGroup>) {
        val file = PromptLibraryFile()
        file.groups.putAll(toStoredMap(groups))

        // The groups are first filled into PromptLibraryFile, so the serialized element matches
        // what import deserializes.
        val element = XmlSerializer.serialize(file)
        JDOMUtil.write(element, destination)
    }

    /**
     * Returns null when the chooser is cancelled or nothing is selected.
     */
    fun chooseFileToImport(): Path? =
        FileChooserFactory.getInstance().createFileChooser(OPEN_DESCRIPTOR, null, null)
            .choose(null).firstOrNull()?.toNioPath()

    fun import(path: Path): Map<UUID, StoredPromptGroup> =
        toMap(XmlSerializer.deserialize(JDOMUtil.load(path), PromptLibraryFile::class.java).groups)

    /**
     * Keys only in a or only in b are copied as they are. Keys in both are merged group by group,
     * with a's prompts taking precedence.
     */
    fun merge(
        a: Map<UUID, StoredPromptGroup>,
        b: Map<UUID, StoredPromptGroup>,
    ): Map<UUID, StoredPromptGroup> {
        val res = mutableMapOf<UUID, StoredPromptGroup>()

        for ((uid, groupA) in a) {
            val groupB = b[uid]
            if (groupB != null) {
                res[uid] = merge(groupA, groupB)
            } else {
                res[uid] = groupA
            }
        }

        for ((uid, groupB) in b) {
            if (a.containsKey(uid)) continue
            res[uid] = groupB
        }

        return res
    }

    /**
     * Prompts are matched by name. For a=[X,Y] and b=[Y',Z], the result is [X,Y,Z]: a's order is
     * kept and b's unmatched prompts follow. If b has duplicate names, associateBy keeps only the
     * last one.
     */
    private fun merge(a: StoredPromptGroup, b: StoredPromptGroup): StoredPromptGroup {
        val bMap = b.prompts.associateBy { it.name }.toMutableMap()

        val prompts = mutableListOf<StoredPrompt>()
        for (promptA in a.prompts) {
            bMap.remove(promptA.name)
            prompts.add(promptA)
        }
        prompts.addAll(bMap.values)

        return StoredPromptGroup(prompts)
    }

    fun getLibraryConfigurableName(): String =
        TellaVanBundle.message("giga.code.prompt.library.settings")

    fun showLibrary(project: Project?) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, getLibraryConfigurableName())
    }

    /**
     * Try to find unused name for a new prompt using [TellaVanBundle.message]("giga.code.prompt.library.new-prompt-name, n)
     * with iterated `n`.
     */
    fun findUnusedName(names: Set<String>): String? =
        findUnusedName(names) {
            TellaVanBundle.message("giga.code.prompt.library.new-prompt-name", it)
        }

    /**
     * Try to find unused name for a new prompt with iterated `n` passed to [nameFn].
     */
    fun findUnusedName(names: Set<String>, nameFn: (Int) -> String): String? {
        // Only tries n from 1 to 100. It returns null when all hundred candidate names are already
        // taken.
        for (n in 1..100) {
            val name = nameFn(n)
            if (name !in names) return name
        }
        return null
    }

    /**
     * Add new prompt into chat actions group and open library settings on the newly added prompt.
     * Existing prompt is selected if prompt text is the same.
     */
    fun addNewPromptAndShowLibrary(project: Project?, prompt: String) {
        // Blank text adds nothing. A missing chat actions group also makes this method return
        // silently.
        if (prompt.isBlank()) return

        val libService = service<PromptLibrarySettings>()
        val chatActions = libService.groups[KnownPromptGroups.CHAT_ACTIONS.uid] ?: return

        // Identical text reuses the existing prompt's index instead of adding a duplicate.
        val existingIdx = chatActions.prompts.indexOfFirst { it.text == prompt }
        val idx = if (existingIdx != -1) existingIdx else {
            val name = findUnusedName(chatActions.prompts.map { it.name }.toSet()) ?: return
            // The index is read before the append, so it points at the new prompt. This mutates
            // the settings service's list in place.
            val idx = chatActions.prompts.size
            chatActions.prompts += StoredPrompt(name, prompt)
            idx
        }

        // The callback sets promptToSelect on the configurable, so the dialog opens with that
        // group and index selected.
        ShowSettingsUtil.getInstance().showSettingsDialog(project, PromptLibraryConfigurable::class.java) {
            it.promptToSelect = PromptTree.PromptRef(KnownPromptGroups.CHAT_ACTIONS.uid, idx)
        }
    }
}
