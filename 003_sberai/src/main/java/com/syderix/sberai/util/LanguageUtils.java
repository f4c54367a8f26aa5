/*
 * Resolves the language of the file a completion request was made in, returning UNKNOWN when that
 * file has no virtual file.
 */
package com.syderix.sberai.util;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public final class LanguageUtils {

  public static Language extractLanguage(@NotNull CompletionParameters parameters) {
    VirtualFile file = parameters.getOriginalFile().getVirtualFile();
    // A PSI file can exist only in memory with no virtual file, and then there is nothing to
    // resolve.
    if (file == null) {
      return Language.UNKNOWN;
    }
    return Language.fromVirtualFile(file);
  }
}
