/*
 * Shows a non-editable combo box of candidate test locations for a source file, with a browse
 * button, and reports the chosen test root through onSelectTestsRoot. Setup looks up the source
 * root, its test root and test files matching the file's name. It fills the list with the expected
 * test path (a String), then those files, then the test root. The renderer passes the shown
 * selection to the callback: a String as null, a VirtualFile as itself. The browse button opens a
 * file chooser at a start point taken from the selection and puts any single chosen file at the
 * top of the list.
 */
package com.syderix.sberai.widget.popup.components

import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.ComponentWithBrowseButton
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.impl.FakeVirtualFile
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ArrayUtil
import com.syderix.sberai.util.openapi.PsiUtil
import com.syderix.sberai.util.string.PathUtil

import java.io.File

import javax.swing.DefaultComboBoxModel
import javax.swing.JList

private const val SET_TEST_FOLDER = "set test folder"

class TestFolderComboWithBrowseButton @JvmOverloads constructor(
    private val project: Project,
    private val file: VirtualFile?,
    private val onSelectTestsRoot: (VirtualFile?) -> Unit,
    fileChooserDescriptor: FileChooserDescriptor? = null
) : ComponentWithBrowseButton<ComboBox<Any>> (ComboBox(), null) {
    /**
     * By default, only files inside a project module can be picked, and only ".java" files or
     * directories.
     */
    private val fileChooserDescriptor = fileChooserDescriptor ?: object : FileChooserDescriptor(
        true, // chooseFiles
        true, // chooseFolders
        false, // chooseJars
        false, // chooseJarsAsFiles
        false, // chooseJarContents
        false // chooseMultiple
    ) {
        override fun isFileSelectable(file: VirtualFile?) =
            file != null
                && ModuleUtil.findModuleForFile(file, project) != null
                && super.isFileSelectable(file)
                && (file.extension == "java" || file.isDirectory)
    }

    init {
        childComponent.isEditable = false
        childComponent.renderer = object : ColoredListCellRenderer<Any>() {

            override fun customizeCellRenderer(
                list: JList<*>,
                value: Any?,
                index: Int,
                selected: Boolean,
                hasFocus: Boolean
            ) {
                if (value is String) {
                    append(value)
                    // Index -1 is the closed combo's own display, that is, the current selection,
                    // so the callback runs each time that display is painted.
                    if (index == -1) onSelectTestsRoot(null)
                }
                if (value is VirtualFile) {
                    append(value.formatUrl())
                    if (index == -1) onSelectTestsRoot(value)
                }
                // A FakeVirtualFile also matched the VirtualFile branch, so this red suffix comes
                // after its path.
                if (value is FakeVirtualFile) {
                    append(" (will be created)", SimpleTextAttributes.ERROR_ATTRIBUTES)
                }
            }
        }

        val srcRoot = file?.let { PsiUtil.getSrcRoot(it) }
        val testRoot = srcRoot?.let { PsiUtil.getTestRoot(it) }
        val testFiles: MutableList<VirtualFile> = testRoot?.let {
            PsiUtil.getFilesByPattern(it, file?.nameWithoutExtension ?: "")
        }.orEmpty().toMutableList()

        // For example ".../src/main/Foo.java" becomes ".../src/test/Foo.java". It is an empty
        // string when there is no file.
        val fullyMatchingPath = file?.formatUrl()?.replace("${File.separator}main${File.separator}", "${File.separator}test${File.separator}") ?: ""

        val comboItems = mutableListOf<Any>()
        // Offer the expected test path unless a matching test file already exists
        if (testFiles.none { it.formatUrl().contains(fullyMatchingPath.removeSuffix(file?.name ?: "")) && it.nameWithoutExtension == (file?.nameWithoutExtension ?: "") + "Test" }) {
            comboItems.add(fullyMatchingPath)
        }

        comboItems.addAll(testFiles)

        if (testRoot != null) {
            comboItems.add(testRoot)
        }

        newItemList(comboItems)

        addActionListener {
            // The start point falls back in order: the selected file, the deepest existing
            // directory along the selected path string, the test root, then the source file.
            var initFile = childComponent.selectedItem as? VirtualFile
            if (initFile == null) {
                initFile = (childComponent.selectedItem as? String)?.let {
                    srcRoot?.let { file -> getBestMatchingDirectory(file, it) }
                } ?: testRoot ?: this.file
            }
            chooseTestRoot(initFile)?.also {
                // If the only item is the placeholder, the choice replaces it. Otherwise the
                // choice goes in front of the existing items, which can repeat an entry already
                // listed.
                if (childComponent.itemCount == 1 && childComponent.selectedItem == SET_TEST_FOLDER) {
                    newItemList(listOf(it))
                } else {
                    newItemList(mutableListOf<Any>(it).also {
                        it.addAll((0..<childComponent.itemCount).map { index -> childComponent.getItemAt(index) })
                    })
                }
            }
        }
    }

    /**
     * Walks down from srcRoot along the segments after "/src/" and stops at the first one that is
     * missing. With segments test, foo and Bar.java, where test/foo exists but Bar.java doesn't,
     * it returns foo.
     */
    private fun getBestMatchingDirectory(srcRoot: VirtualFile, path: String): VirtualFile {
        val splitPath = path.substringAfter("/src/").split("/")
        var child = srcRoot
        for (dirName in splitPath) {
            if (child.children.none { it.name == dirName })
                return child

            child = child.children.first { it.name == dirName }
        }

        return child
    }

    /**
     * Yields null unless exactly one file is chosen; the callback also gets null on cancel. The
     * modal chooser runs outside a read action, so it holds no lock while it waits for the user.
     */
    private fun chooseTestRoot(initialFile: VirtualFile?): VirtualFile? = run {
        FileChooser.chooseFiles(
            fileChooserDescriptor,
            project, initialFile
        ).singleOrNull().also {
            onSelectTestsRoot(it)
        }
    }

    private fun newItemList(comboItems: List<Any>) {
        // A new DefaultComboBoxModel selects its first item, so each rebuild also changes the
        // selection.
        childComponent.model = DefaultComboBoxModel(ArrayUtil.toObjectArray(comboItems))
    }

    private fun VirtualFile.formatUrl(): String {
        val directoryUrl = if (this is FakeVirtualFile) parent.presentableUrl + File.separatorChar + name else presentableUrl
        val projectHomeUrl = project.basePath
        // Paths under the project base get a ".../" prefix. Other paths stay in full.
        return PathUtil.relativePath(projectHomeUrl, directoryUrl)?.let { ".../$it" } ?: directoryUrl
    }
}
