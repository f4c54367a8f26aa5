/*
 * Identifies chat code-fragment files as LightVirtualFiles whose base name equals
 * CODE_FRAGMENT_FILE_NAME; both filters use it.
 */
@file:JvmName("CodeFragmentHighlightInfoFilterKt")

package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile

fun isTellaVanFile(virtualFile: VirtualFile): Boolean =
    virtualFile is LightVirtualFile && virtualFile.nameWithoutExtension == CODE_FRAGMENT_FILE_NAME
