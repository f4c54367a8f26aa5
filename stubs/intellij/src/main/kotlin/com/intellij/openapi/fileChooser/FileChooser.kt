// Stand-in for the IntelliJ Platform: file choosers over JFileChooser; headless they choose nothing.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWrapper
import com.intellij.openapi.wm.WindowManager
import java.awt.Component
import java.awt.GraphicsEnvironment
import java.io.File
import java.util.function.Consumer
import javax.swing.JFileChooser

open class FileChooserDescriptor(
    val isChooseFiles: Boolean,
    val isChooseFolders: Boolean,
    val isChooseJars: Boolean,
    val isChooseJarsAsFiles: Boolean,
    val isChooseJarContents: Boolean,
    val isChooseMultiple: Boolean,
) {
    var title: String? = null
    var description: String? = null
    private var filter: ((VirtualFile) -> Boolean)? = null

    fun withFileFilter(filter: (VirtualFile) -> Boolean): FileChooserDescriptor = apply { this.filter = filter }
    fun withTitle(title: String?): FileChooserDescriptor = apply { this.title = title }
    fun withDescription(description: String?): FileChooserDescriptor = apply { this.description = description }

    /**
     * The jar flags are never read here, so a jar is only ever a plain file; the platform can also
     * treat jars as selectable archives or as folders.
     */
    open fun isFileSelectable(file: VirtualFile?): Boolean = file != null && (file.isDirectory && isChooseFolders || !file.isDirectory && isChooseFiles) && filter?.invoke(file) != false
    open fun validateSelectedFiles(files: Array<out VirtualFile>) {}
}

object FileChooserDescriptorFactory {
    @JvmStatic fun createSingleFileDescriptor(extension: String): FileChooserDescriptor =
        FileChooserDescriptor(true, false, false, false, false, false).withFileFilter { it.extension.equals(extension, ignoreCase = true) }
    @JvmStatic fun createSingleFileDescriptor(): FileChooserDescriptor = FileChooserDescriptor(true, false, false, false, false, false)
    @JvmStatic fun createSingleFolderDescriptor(): FileChooserDescriptor = FileChooserDescriptor(false, true, false, false, false, false)
}

open class FileSaverDescriptor(title: String, description: String, vararg val extensions: String) :
    FileChooserDescriptor(true, false, false, false, false, false) {
    init {
        this.title = title
        this.description = description
    }
}

interface FileChooserDialog {
    fun choose(project: Project?, vararg toSelect: VirtualFile?): Array<VirtualFile>
}

interface FileSaverDialog {
    fun save(baseDir: VirtualFile?, filename: String?): VirtualFileWrapper?
    fun save(filename: String?): VirtualFileWrapper? = save(null, filename)
}

object FileChooser {
    private val log = Logger.getInstance(FileChooser::class.java)

    @JvmStatic
    fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): Array<VirtualFile> =
        chooseFiles(descriptor, project, null, toSelect)

    @JvmStatic
    fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?, callback: Consumer<in List<VirtualFile>>) {
        val files = chooseFiles(descriptor, project, toSelect)
        if (files.isNotEmpty()) callback.accept(files.toList())
    }

    internal fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, parent: Component?, toSelect: VirtualFile?): Array<VirtualFile> {
        if (GraphicsEnvironment.isHeadless()) {
            log.info("file chooser '${descriptor.title ?: ""}' cannot be shown headless; nothing chosen")
            return emptyArray()
        }
        val chooser = JFileChooser(toSelect?.path ?: project?.basePath).apply {
            dialogTitle = descriptor.title
            isMultiSelectionEnabled = descriptor.isChooseMultiple
            fileSelectionMode = when {
                descriptor.isChooseFiles && descriptor.isChooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
                descriptor.isChooseFolders -> JFileChooser.DIRECTORIES_ONLY
                else -> JFileChooser.FILES_ONLY
            }
            fileFilter = object : javax.swing.filechooser.FileFilter() {
                override fun accept(f: File) = f.isDirectory || descriptor.isFileSelectable(LocalFileSystem.getInstance().findFileByIoFile(f))
                override fun getDescription() = descriptor.description ?: "Files"
            }
        }
        if (chooser.showOpenDialog(parent ?: WindowManager.getInstance().suggestParentWindow(project)) != JFileChooser.APPROVE_OPTION) return emptyArray()
        val picked = if (descriptor.isChooseMultiple) chooser.selectedFiles.toList() else listOfNotNull(chooser.selectedFile)
        val files = picked.mapNotNull { LocalFileSystem.getInstance().findFileByIoFile(it) }.filter { descriptor.isFileSelectable(it) }.toTypedArray()
        descriptor.validateSelectedFiles(files)
        return files
    }
}

open class FileChooserFactory {
    fun createFileChooser(descriptor: FileChooserDescriptor, project: Project?, parent: Component?): FileChooserDialog = object : FileChooserDialog {
        override fun choose(project: Project?, vararg toSelect: VirtualFile?): Array<VirtualFile> =
            FileChooser.chooseFiles(descriptor, project, parent, toSelect.firstOrNull())
    }

    fun createSaveFileDialog(descriptor: FileSaverDescriptor, project: Project?): FileSaverDialog =
        com.intellij.openapi.fileChooser.ex.FileSaverDialogImpl(descriptor, project)

    companion object {
        private val instance = FileChooserFactory()
        @JvmStatic fun getInstance(): FileChooserFactory = instance
    }
}
