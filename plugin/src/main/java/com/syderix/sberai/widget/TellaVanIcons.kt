/*
 * Exposes the plug-in's icons as read-only properties. Most resolve a bundled SVG or PNG through
 * the private load helper, some return IDE platform constants from AllIcons, and two wrap load in
 * IconUtil.scale. Each property is a custom getter with no backing field, so every read evaluates
 * it again rather than reading a value stored in this object.
 */
package com.syderix.sberai.widget

import com.intellij.icons.AllIcons
import com.intellij.openapi.util.IconLoader
import com.intellij.util.IconUtil

import javax.swing.Icon

/**
 * Keeps icons with no current caller from being flagged as unused.
 */
@Suppress("unused")
object TellaVanIcons {
  /**
   * Reading any load-backed property calls load with its path. The icon is therefore looked up
   * anew on each access, so an asset added or renamed only has to match the string here.
   */
  val add: Icon get() = load("/icons/actions/add.svg")
  val delete: Icon get() = load("/icons/actions/delete.svg")
  val diff: Icon get() = load("/icons/actions/Diff.svg")
  /**
   * Entries like this one return a platform icon directly and never pass through load, so the
   * error-point fallback does not apply to them.
   */
  val edit: Icon get() = AllIcons.Actions.Edit
  val fail: Icon get() = load("/icons/cross-circle.svg")
  val forkChat: Icon get() = load("/icons/actions/fork-chat.svg")
  val fileDownload: Icon get() = AllIcons.Actions.Download
  val coverage: Icon get() = load("/icons/coverage.svg")
  val cancel: Icon get() = load("/icons/actions/cancel.svg")
  val collapse: Icon get() = load("/icons/chevrn_down.svg")
  /**
   * chatMessage, lookup, chatLogo and inlineHint all point at this same PNG, so replacing that
   * file changes all four at once.
   */
  val chatMessage: Icon get() = load("/icons/apistudio-16px.png")
  val lookup: Icon get() = load("/icons/apistudio-16px.png")
  val cloudRu: Icon get() = load("/icons/cloud_ru.svg")
  val expand: Icon get() = AllIcons.Actions.ArrowExpand
  val scrollDown: Icon get() = load("/icons/actions/arrow_down.svg")
  val send: Icon get() = load("/icons/actions/arrow_up.svg")
  val stop: Icon get() = load("/icons/stop.svg")
  val attached: Icon get() = load("/icons/actions/attached.svg")
  val save: Icon get() = AllIcons.Actions.MenuSaveall
  val settings: Icon get() = load("/icons/actions/settings.svg")
  val gutter: Icon get() = load("/icons/gutter.svg")
  val copy: Icon get() = load("/icons/actions/copy.svg")
  val command: Icon get() = load("/icons/actions/Command.svg")
  val control: Icon get() = load("/icons/actions/Control.svg")
  val close: Icon get() = load("/icons/actions/close.svg")
  val chatLogo: Icon get() = load("/icons/apistudio-16px.png")
  val inlineHint: Icon get() = load("/icons/apistudio-16px.png")
  val insert: Icon get() = load("/icons/actions/insert.svg")
  val menu: Icon get() = load("/icons/actions/menu.svg")
  val clock: Icon get() = load("/icons/actions/clock.svg")
  val prompt: Icon get() = AllIcons.FileTypes.Custom
  val questionMark: Icon get() = AllIcons.General.ContextHelp
  val run: Icon get() = load("/icons/actions/play.svg")
  val regenerate: Icon get() = load("/icons/actions/regenerate.svg")
  val revert: Icon get() = AllIcons.Diff.Revert
  val ready: Icon get() = load("icons/ready.svg")
  val redo: Icon get() = AllIcons.Actions.Redo
  val toolWindow: Icon get() = load("/icons/tellavan_tw.svg")
  val testToolWindow: Icon get() = load("/icons/tellavan_tw_test.svg")
  val chatToolWindow: Icon get() = load("/icons/chat_tw.svg")
  /**
   * Drawn at 90% of the SVG's own size.
   */
  val toolbar: Icon get() = IconUtil.scale(load("/icons/toolbarIcon.svg"), null, 0.9f)
  val thumbUpFill: Icon get() = load("/icons/thumbs/thumb_up_fill.svg")
  val thumbUpOutline: Icon get() = load("/icons/thumbs/thumb_up_outline.svg")
  val thumbDownFill: Icon get() = load("/icons/thumbs/thumb_down_fill.svg")
  val thumbDownOutline: Icon get() = load("/icons/thumbs/thumb_down_outline.svg")
  /**
   * The file name contains a space and is passed to load exactly as written, so the asset on disk
   * must keep that name.
   */
  val undoLeft: Icon get() = load("/icons/actions/Undo Left.svg")
  val back: Icon get() = AllIcons.Actions.ArrowCollapse
  val welcome: Icon get() = load("/icons/welcome.svg")
  val ellipse: Icon get() = load("/icons/ellipse.svg")

  val toggleFrame: Icon get() = load("/icons/toggle_frame.svg")

  // Tutorial
  val aiEditor: Icon get() = load("/icons/onboarding/ai-editor.svg")
  val closed: Icon get() = load("icons/onboarding/closed.svg")
  val completion: Icon get() = load("icons/onboarding/completion.svg")
  val ask: Icon get() = load("icons/onboarding/ask-giga-code.svg")
  val commands: Icon get() = load("icons/onboarding/commands.svg")
  val doc: Icon get() = load("icons/onboarding/doc.svg")

  val warning: Icon get() = load("/icons/actions/warning.svg")
  val accepted: Icon get() = load("/icons/actions/accepted.svg")
  val rejected: Icon get() = load("/icons/actions/rejected.svg")

  /**
   * This PNG is a different asset from logo and logo16, which both use tellavan_logo.svg.
   */
  val tellaVanLogo: Icon get() = load("/icons/gigachat-tb.png")

  val mcp: Icon get() = load("/icons/mcp.svg")

  val modeAgent: Icon get() = load("/icons/mode/agent.svg")
  val modePlan: Icon get() = load("/icons/mode/plan.svg")
  val modeAsk: Icon get() = load("/icons/mode/ask.svg")

  val editAutomatically: Icon get() = load("/icons/actions/edit_automatically.svg")
  val askBeforeEdits: Icon get() = load("/icons/actions/ask_before_edits.svg")

  val logo: Icon get() = load("/icons/tellavan_logo.svg")

  /**
   * Same file as logo, drawn at a quarter of its size. For example, a 64-pixel source would render
   * at 16.
   */
  val logo16: Icon get() = IconUtil.scale(load("/icons/tellavan_logo.svg"), null, 0.25f)

  /**
   * The queue icons live in their own folder and are named separately from the similarly named
   * delete and send icons above.
   */
  val queueListFiles: Icon get() = load("/icons/queue/listFiles.svg")
  val queueSend: Icon get() = load("/icons/queue/send.svg")
  val queueDelete: Icon get() = load("/icons/queue/delete.svg")

  /**
   * Never returns null. A path that cannot be found yields the IDE's error-point icon instead, so
   * a missing asset shows as a visible marker rather than failing.
   */
  private fun load(name: String): Icon {
    // Passing this.javaClass makes findIcon resolve paths against the class loader that loaded
    // this object, so the bundled icons are looked up among that loader's resources.
    return IconLoader.findIcon(name, this.javaClass) ?: AllIcons.Ide.ErrorPoint
  }
}
