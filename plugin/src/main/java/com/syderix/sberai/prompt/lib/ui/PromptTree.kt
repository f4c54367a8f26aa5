/*
 * Shows and edits a prompt library as a Swing tree: a hidden root holds group nodes, and each
 * group holds prompt nodes. setFromMap clears the model and rebuilds it, with a built-in group
 * made from BuiltInPrompt entries plus saved state and then the user groups. toMap and
 * builtInPromptsToMap read the tree back, the first as StoredPromptGroup values and the second as
 * per-prompt built-in state. A ToolbarDecorator panel ties add, remove, clone, move, export and
 * import to the current selection and changes nodes through the DefaultTreeModel so views refresh.
 * The selection listener keeps a group-and-index reference that setFromMap uses to reselect after
 * a rebuild.
 */
package com.syderix.sberai.prompt.lib.ui

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.JBColor
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.PlatformIcons
import com.intellij.util.ui.JBUI
import com.syderix.sberai.action.addExtraAction
import com.syderix.sberai.prompt.lib.BuiltInPrompt
import com.syderix.sberai.prompt.lib.BuiltInPromptState
import com.syderix.sberai.prompt.lib.KnownPromptGroups
import com.syderix.sberai.prompt.lib.StoredPrompt
import com.syderix.sberai.prompt.lib.StoredPromptGroup
import com.syderix.sberai.prompt.lib.getName
import com.syderix.sberai.prompt.lib.utils.PromptLibraryUtils
import com.syderix.sberai.service.logging.model.telemetry.PromptLibraryTelemetryEventPayload
import com.syderix.sberai.service.logging.send
import com.syderix.sberai.widget.TellaVanBundle
import java.awt.Dimension
import java.util.UUID
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.UIManager
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.MutableTreeNode
import javax.swing.tree.TreeNode
import javax.swing.tree.TreePath

class PromptTree : Tree(RootNode()) {
    val toolbarPanel: JPanel

    init {
        isRootVisible = false
        showsRootHandles = false
        expandsSelectedPaths = true
        dragEnabled = false
        border = JBUI.Borders.customLine(JBColor.border(), 0, 1, 1, 1)

        // The updaters enable remove only for a non-built-in prompt and add for any selected node.
        // Move up and move down are enabled only for a non-built-in prompt that has a sibling in
        // that direction, so movePromptNode never gets an out-of-range index.
        val decorator = ToolbarDecorator.createDecorator(this)
            .setRemoveAction { removePrompt() }
            .setRemoveActionUpdater { selectedPrompt?.builtIn == false }
            .setAddAction { addNewPrompt() }
            .setAddActionUpdater { selectedNode != null }
            .addExtraAction(
                PlatformIcons.COPY_ICON,
                TellaVanBundle.message("giga.code.prompt.library.copy.description"),
                { _ -> selectedPrompt != null },
                { cloneSelectedPrompt() },
            )
            .addExtraAction(
                PlatformIcons.EXPORT_ICON,
                TellaVanBundle.message("giga.code.prompt.library.export.description"),
            ) { exportLibrary() }
            .addExtraAction(
                PlatformIcons.IMPORT_ICON,
                TellaVanBundle.message("giga.code.prompt.library.import.description"),
            ) { importLibrary() }
            .setMoveUpAction { movePromptNode(down = false) }
            .setMoveUpActionUpdater { selectedPrompt?.takeUnless { it.builtIn }?.previousSibling != null }
            .setMoveDownAction { movePromptNode(down = true) }
            .setMoveDownActionUpdater { selectedPrompt?.takeUnless { it.builtIn }?.nextSibling != null }
        toolbarPanel = decorator.createPanel()

        // Selecting a group, or clearing the selection, resets promptToSelect to null, because
        // only a PromptNode yields a PromptRef.
        selectionModel.addTreeSelectionListener {
            promptToSelect = selectedPrompt?.run {
                group?.let { g -> PromptRef(g.uid, g.getIndex(this)) }
            }
        }

        // This event is sent once per constructed tree.
        sendTelemetry("settings_ide.prompt_library.opened")
    }

    fun toMap(): Map<UUID, StoredPromptGroup> = root.groups

    /**
     * Each built-in prompt node becomes its id mapped to its flags. The text is stored only when
     * edited is true, so an unchanged prompt saves null for its text.
     */
    fun builtInPromptsToMap(): Map<String, BuiltInPromptState> {
        return findGroup(KnownPromptGroups.BUILT_IN.uid)
            ?.children()
            ?.toList()
            ?.filterIsInstance<PromptNode>()
            ?.mapNotNull {
                it.builtInId?.to(
                    BuiltInPromptState(it.waitForInput, it.showInMenu, it.text.takeIf { _ -> it.edited })
                )
            }
            ?.toMap()
            .orEmpty()
    }

    private val root: RootNode
        get() = model.root as RootNode

    private val selectedNode: TreeNode?
        get() = lastSelectedPathComponent as? TreeNode

    val selectedPrompt: PromptNode?
        get() = selectedNode as? PromptNode

    private val selectedGroup: GroupNode?
        get() = selectedNode as? GroupNode

    private val defaultModel: DefaultTreeModel
        get() = model as DefaultTreeModel

    /** If not null, this element will be selected in [setFromMap] */
    var promptToSelect: PromptRef? = null

    /**
     * promptToSelect is copied first because selecting the first group below fires the selection
     * listener, which sets it to null.
     */
    fun setFromMap(map: Map<UUID, StoredPromptGroup>, builtInPrompts: Map<String, BuiltInPromptState> = emptyMap()) {
        val promptRef = promptToSelect

        root.removeAllChildren()
        defaultModel.nodeStructureChanged(root)

        addBuiltInGroup(builtInPrompts)
        // The BUILT_IN entry is skipped because addBuiltInGroup has already built that group from
        // BuiltInPrompt entries. The built-in group therefore always comes first, followed by the
        // user groups in map order.
        map.forEach { (uid, group) ->
            if (uid == KnownPromptGroups.BUILT_IN.uid) return@forEach
            GroupNode(uid.getName().orEmpty(), uid).let { gn ->
                defaultModel.insertNodeInto(gn, root, root.childCount)
                group.prompts.forEach { prompt ->
                    defaultModel.insertNodeInto(PromptNode(prompt), gn, gn.childCount)
                }
            }
        }
        // The first group is selected by default and stays selected unless the saved reference
        // resolves below.
        if (root.childCount > 0) {
            selectNode(root.getChildAt(0))
        }
        expandTree()

        if (promptRef != null) {
            // If the saved group no longer exists, the method ends with the first group still
            // selected.
            val groupNode = findGroup(promptRef.group) ?: return
            // The index is checked against the rebuilt group, so a reference to index 3 in a group
            // that now has 2 prompts is ignored.
            if (promptRef.index in 0..<groupNode.childCount) {
                selectNode(groupNode.getChildAt(promptRef.index))
            }
        }
    }

    fun sendTelemetry(name: String, builtinPromptId: String? = null) {
        send(name, PromptLibraryTelemetryEventPayload(builtinPromptId))
    }

    private fun addBuiltInGroup(builtInPrompts: Map<String, BuiltInPromptState>) {
        val uid = KnownPromptGroups.BUILT_IN.uid
        GroupNode(uid.getName().orEmpty(), uid, builtIn = true).let { gn ->
            defaultModel.insertNodeInto(gn, root, root.childCount)
            // Saved state for each entry is looked up by id. The node also keeps the entry's
            // default text so that edited can compare against it later.
            BuiltInPrompt.entries
                .forEach { builtInPrompt ->
                    val stored = builtInPrompt.toStoredPrompt(builtInPrompts[builtInPrompt.id])
                    defaultModel.insertNodeInto(
                        PromptNode(stored, builtInPrompt.id, builtInPrompt.text),
                        gn,
                        gn.childCount
                    )
                }
        }
    }

    /**
     * Only the root's direct children are scanned, so a uid matches top-level groups only.
     */
    private fun findGroup(uid: UUID): GroupNode? =
        (0 until root.childCount).mapNotNull { root.getChildAt(it) as? GroupNode }
            .find { it.uid == uid }

    private fun expandTree() {
        // Breadth-first order expands each parent path before its children's paths, starting with
        // the hidden root.
        root.breadthFirstEnumeration().asSequence().forEach {
            expandPath(TreePath((it as DefaultMutableTreeNode).path))
        }
    }

    private fun selectNode(node: TreeNode?) {
        // A null node gives a null path, which clears the selection.
        val path = node?.let { TreePath(defaultModel.getPathToRoot(it)) }
        selectionModel.setSelectionPath(path)
    }

    private fun restoreFocus() {
        // The focus request is deferred until focus settles, so that dialogs or toolbar clicks do
        // not keep it.
        IdeFocusManager.getGlobalInstance().doWhenFocusSettlesDown {
            IdeFocusManager.getGlobalInstance().requestFocus(this, true)
        }
    }

    private fun insertNewPromptNode(group: GroupNode, copyFrom: PromptNode? = null): PromptNode? {
        val nameFunc = if (copyFrom == null) {
            { i: Int -> TellaVanBundle.message("giga.code.prompt.library.new-prompt-name", i) }
        } else {
            { i: Int -> "${copyFrom.userObject} ($i)" }
        }
        // findUnusedName gets the existing names of this group and a generator from an index to a
        // candidate name. A null result aborts the insert and returns null to the caller.
        val name = PromptLibraryUtils.findUnusedName(group.prompts.map { it.name }.toSet(), nameFunc) ?: return null
        val sp = copyFrom?.prompt?.copy(name = name) ?: StoredPrompt(name = name)
        val newNode = PromptNode(sp)
        // A clone goes right after its source when both share the group. For example, cloning the
        // prompt at index 2 inserts at 3, while a clone made in another group is appended at the
        // end.
        val index = copyFrom?.let { if (it.parent == group) it else null }?.let { group.getIndex(it) + 1 }
            ?: group.childCount
        defaultModel.insertNodeInto(newNode, group, index)
        selectNode(newNode)

        return newNode
    }

    private fun addNewPrompt(copyFrom: PromptNode? = null) {
        val group = selectedGroup ?: selectedPrompt?.parent as? GroupNode
        // New prompts cannot go into the built-in group, so they are redirected to the
        // CHAT_ACTIONS group. If that group is absent, startNode is null and nothing is inserted.
        val startNode = if (group != null && group.builtIn) findGroup(KnownPromptGroups.CHAT_ACTIONS.uid) else group
        val newNode = startNode?.let { insertNewPromptNode(it, copyFrom) }

        if (startNode != null && newNode == null) {
            logger.warn("Unable to create new node!")
        }

        sendTelemetry("settings_ide.prompt_library.new_prompt")
        restoreFocus()
    }

    private fun removePrompt() {
        selectedPrompt?.takeIf { !it.builtIn }?.let {
            // A confirmation dialog is shown only for prompts with non-empty text; empty prompts
            // are removed at once.
            val confirm = if (it.prompt.text.isNotEmpty())
                JOptionPane.showConfirmDialog(
                    this,
                    TellaVanBundle.message("giga.code.prompt.library.remove-prompt.confirmation"),
                    UIManager.getString("OptionPane.titleText"),
                    JOptionPane.YES_NO_OPTION
                ) else JOptionPane.YES_OPTION
            if (confirm == JOptionPane.YES_OPTION) {
                // The neighbour is chosen before the node is detached, with the previous sibling
                // preferred. With no sibling prompt, toSelect is null and the selection is
                // cleared.
                val toSelect = (it.previousSibling as? PromptNode) ?: (it.nextSibling as? PromptNode)
                defaultModel.removeNodeFromParent(it)
                sendTelemetry("settings_ide.prompt_library.delete_prompt")
                selectNode(toSelect)
            }
        }
        restoreFocus()
    }

    private fun cloneSelectedPrompt() {
        selectedPrompt?.let {
            // Cloning a built-in prompt goes through addNewPrompt's redirect, so the copy lands in
            // the CHAT_ACTIONS group.
            addNewPrompt(it)
            // builtInId is null for user prompts, so only clones of built-in prompts carry an id
            // in the telemetry payload.
            sendTelemetry("settings_ide.prompt_library.clone_prompt", it.builtInId)
        }
    }

    private fun movePromptNode(down: Boolean) {
        val prompt: PromptNode? = selectedPrompt
        // With no selection or a built-in prompt, parent is null and the method returns.
        val parent: MutableTreeNode = (if (prompt?.builtIn == false) prompt.parent else null) as? MutableTreeNode
            ?: return
        val index = parent.getIndex(prompt)
        if (index == -1) return
        val nextIndex = if (down) index + 1 else index - 1
        // DefaultMutableTreeNode.insert first detaches the node from its parent. Moving index 1
        // down therefore removes it and inserts it at 2, past its old neighbour.
        parent.insert(prompt, nextIndex)
        // The insert bypassed the model, so views must be told of the new structure; the node is
        // then reselected by its new path.
        defaultModel.nodeStructureChanged(parent)
        selectionModel.setSelectionPath(
            TreePath(defaultModel.getPathToRoot(prompt))
        )
    }

    private fun exportLibrary() {
        try {
            // A null path from the chooser means the export was cancelled. Only user groups are
            // written, because toMap leaves out the built-in group.
            PromptLibraryUtils.chooseFileToExport()?.let { path ->
                PromptLibraryUtils.export(path, toMap())
                sendTelemetry("settings_ide.prompt_library.export")
            }
        } catch (e: Exception) {
            // Failures are only logged; no message is shown to the user.
            logger.warn("Export failed!", e);
        }
        restoreFocus()
    }

    private fun importLibrary() {
        try {
            PromptLibraryUtils.chooseFileToImport()?.let { path ->
                val newState = PromptLibraryUtils.merge(toMap(), PromptLibraryUtils.import(path))
                setFromMap(newState, builtInPromptsToMap())
                sendTelemetry("settings_ide.prompt_library.import")
            }
        } catch (e: Exception) {
            logger.warn("Import failed!", e);
        }
        restoreFocus()
    }

    override fun setPreferredSize(preferredSize: Dimension?) {
        super.setPreferredSize(preferredSize)
    }

    private class RootNode : DefaultMutableTreeNode() {
        /**
         * A fresh map is built on each read, leaving out the built-in group. Each value holds a
         * new list of StoredPrompt snapshots.
         */
        val groups: Map<UUID, StoredPromptGroup>
            get() = children().asSequence()
                .filterIsInstance<GroupNode>()
                .filter { !it.builtIn }
                .associate {
                    it.uid to StoredPromptGroup(it.prompts.toMutableList())
                }
    }

    /**
     * The display name is kept as the node's userObject, which the name getter casts back to
     * String.
     */
    class GroupNode(name: String, val uid: UUID, val builtIn: Boolean = false) : DefaultMutableTreeNode(name) {
        val name: String
            get() = userObject as String
        val prompts: Sequence<StoredPrompt>
            get() = children().asSequence().map { (it as PromptNode).prompt }
    }

    /**
     * Built as a leaf that allows no children; its name lives in userObject and the other prompt
     * fields are mutable properties.
     */
    class PromptNode(
        prompt: StoredPrompt,
        val builtInId: String? = null,
        val defaultText: String? = null,
    ) : DefaultMutableTreeNode(prompt.name, false) {
        val builtIn: Boolean
            get() = builtInId != null
        var name: String
            get() = userObject as String
            set(value) {
                userObject = value
            }
        var text: String = prompt.text
        var waitForInput = prompt.waitForInput
        var showInMenu = prompt.showInMenu

        /**
         * A new StoredPrompt is built on each read from the node's current fields.
         */
        val prompt: StoredPrompt
            get() = StoredPrompt(name, text, waitForInput, showInMenu)
        val group: GroupNode?
            get() = parent as? GroupNode
        val edited: Boolean
            get() = builtIn && text != defaultText
    }

    /**
     * Refers to a prompt by position, not by node, so it still resolves after setFromMap replaces
     * every node.
     */
    data class PromptRef(val group: UUID, val index: Int)

    companion object {
        private val logger = Logger.getInstance(PromptTree::class.java)
    }
}
