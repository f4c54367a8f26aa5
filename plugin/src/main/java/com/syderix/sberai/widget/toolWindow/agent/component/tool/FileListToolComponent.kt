// The files a search tool found, as a list whose rows open the file.
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.pom.Navigatable
import com.syderix.sberai.context.ContextElement
import com.syderix.sberai.util.PathUtils
import com.syderix.sberai.util.ResolvedPath
import java.io.File
import javax.swing.Icon

class FileListToolComponent(files: List<ResolvedPath>, project: Project) :
    ListToolComponent(files.map { PathListItem(project, it.path) })

/** A file (or directory) of the project: its name, then its folder relative to the project. */
internal open class PathListItem(private val project: Project, path: String) : ListItem {
    private val absolute = PathUtils.toAbsoluteSystemIndependentPath(project, path)

    override fun getTitle(): String = File(absolute).name
    override fun getTail(): String = PathUtils.toRelativeToProjectSystemIndependentPath(project, File(absolute).parent ?: "")
    override fun getIcon(): Icon? = FileTypeManager.getInstance().getFileTypeByFileName(getTitle()).icon
    override fun getNavigatable(): Navigatable? =
        LocalFileSystem.getInstance().findFileByPath(absolute)?.takeIf { !it.isDirectory }?.let { OpenFileDescriptor(project, it) }
}

/** A code element a semantic search found: its name, then the file and lines it stands in. */
internal class ContextListItem(private val project: Project, private val item: ContextElement) : PathListItem(project, item.path) {
    override fun getTitle(): String = item.name.ifBlank { File(item.path).name }
    override fun getTail(): String = if (item.isFile) item.path else "${item.path}:${item.from + 1}-${item.to + 1}"
    override fun getIcon(): Icon? = FileTypeManager.getInstance().getFileTypeByFileName(File(item.path).name).icon
    override fun getNavigatable(): Navigatable? =
        LocalFileSystem.getInstance().findFileByPath(PathUtils.toAbsoluteSystemIndependentPath(project, item.path))
            ?.let { OpenFileDescriptor(project, it, if (item.isFile) 0 else item.from, 0) }
}
