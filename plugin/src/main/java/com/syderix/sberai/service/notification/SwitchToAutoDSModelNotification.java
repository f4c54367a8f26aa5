/*
 * Builds an informational balloon notification that asks whether to enable automatic switching to
 * the DS model for a named file. The caller supplies two callbacks, one for Enable and one for
 * Don't ask again, and each is attached as a button action. Implementing NotificationFullContent
 * marks the notification for full-content display.
 */
package com.syderix.sberai.service.notification;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.notification.impl.NotificationFullContent;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

public class SwitchToAutoDSModelNotification extends Notification implements NotificationFullContent {
  private static final String TITLE = "Enable Auto Switch to TellaVan DS Model";
  private static final String CONTENT =
      "File '%s' contains Data Science Specific imports. Enable 'Auto switch to fine-tuned DS model for Data Science code (experimental)' setting?";
  private static final String ENABLE_ACTION_TITLE = "Enable";
  private static final String DONT_ASK_ACTION_NAME = "Don't ask again";

  public SwitchToAutoDSModelNotification(
      @NotNull String filename,
      BiConsumer<AnActionEvent, Notification> enableAction,
      BiConsumer<AnActionEvent, Notification> dontAskAgainAction) {
    // The first argument is the notification group id. The file name fills the single %s in
    // CONTENT, so it is inserted as an argument and never read as a format string.
    super(
        "TellaVan (Balloon)",
        TITLE,
        String.format(CONTENT, filename),
        NotificationType.INFORMATION);
    // Each callback receives the triggering event and this notification, which lets it expire the
    // balloon itself.
    addAction(NotificationAction.create(ENABLE_ACTION_TITLE, enableAction));
    addAction(NotificationAction.create(DONT_ASK_ACTION_NAME, dontAskAgainAction));
  }
}
