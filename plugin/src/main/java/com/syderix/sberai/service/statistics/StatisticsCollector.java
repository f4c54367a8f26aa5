/*
 * Listens for document edits and clears the character-source user data on the edited document
 * after every change.
 */
package com.syderix.sberai.service.statistics;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;

import org.jetbrains.annotations.NotNull;

public class StatisticsCollector implements DocumentListener {

  @Override
  public void documentChanged(@NotNull DocumentEvent event) {
    // Storing null removes the value under that key, so an earlier source marking does not outlive
    // the edit.
    event.getDocument().putUserData(StatisticsKey.CHAR_SOURCE_KEY, null);
  }
}
