/*
 * Resolves the language of the file under completion and returns UNKNOWN when the original PSI
 * file has no virtual file.
 */
package com.syderix.sberai.util;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public final class LanguageUtils {

  /** Extract language from completion parameters */
  public static Language extractLanguage(@NotNull CompletionParameters parameters) {
    VirtualFile file = parameters.getOriginalFile().getVirtualFile();
    // Without a virtual file there is no extension, type or name to resolve from.
    if (file == null) {
      return Language.UNKNOWN;
    }
    return Language.fromVirtualFile(file);
  }
}
