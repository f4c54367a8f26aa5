/*
 * Supplies the plugin's UI icons, mostly loaded from classpath resources and a few taken directly
 * from the platform's AllIcons set. Every property except lookup has a custom getter, so each read
 * calls load again and returns whatever IconLoader hands back at that moment. load looks up the
 * path relative to this object's class and falls back to AllIcons.Ide.ErrorPoint when the resource
 * cannot be found, so no property ever yields null.
 */
package com.syderix.sberai.widget

import com.intellij.icons.AllIcons
import com.intellij.openapi.util.IconLoader

import javax.swing.Icon

object TellaVanIcons {

    val add: Icon get() = load("/icons/actions/add.svg")
    val delete: Icon get() = load("/icons/actions/delete.svg")
    val diff: Icon get() = load("/icons/actions/Diff.svg")
    val fail: Icon get() = load("/icons/cross-circle.svg")
    val fileDownload: Icon get() = load("/icons/actions/File Download.svg")
    val coverage: Icon get() = load("/icons/coverage.svg")
    val cancel: Icon get() = load("/icons/actions/cancel.svg")
    val collapse: Icon get() = load("/icons/chevrn_down.svg")
    val chatMessage: Icon get() = load("/icons/apistudio-16px.png")
    /**
     * Comes straight from the platform icon set, so it does not go through load and has no
     * ErrorPoint fallback.
     */
    val expand: Icon get() = AllIcons.Actions.ArrowExpand
    val send: Icon get() = load("/icons/actions/send.svg")
    val stop: Icon get() = load("/icons/stop.svg")
    val save: Icon get() = AllIcons.Actions.MenuSaveall
    val settings: Icon get() = load("/icons/actions/settings.svg")
    val gutter: Icon get() = load("/icons/gutter.svg")
    val gigaChat: Icon get() = load("/icons/gigachat.png")

    val copy: Icon get() = load("/icons/actions/copy.svg")
    val command: Icon get() = load("/icons/actions/Command.svg")
    val control: Icon get() = load("/icons/actions/Control.svg")
    val close: Icon get() = load("/icons/actions/close.svg")

    /**
     * chatLogo, inlineHint, chatMessage and lookup all point at the same PNG resource.
     */
    val chatLogo: Icon get() = load("/icons/apistudio-16px.png")
    val inlineHint: Icon get() = load("/icons/apistudio-16px.png")
    val insert: Icon get() = load("/icons/actions/insert.svg")
    /**
     * Unlike its neighbours this has no getter, so it is loaded once when the object is
     * initialised and the same Icon instance is returned on every read.
     */
    val lookup: Icon = load("/icons/apistudio-16px.png")
    val logo: Icon get() = load("/icons/logo_150.png")
    val menu: Icon get() = load("/icons/actions/menu.svg")
    val pluginLogo: Icon get() = load("/icons/chat.png")
    val run: Icon get() = load("/icons/actions/play.svg")
    val regenerate: Icon get() = load("/icons/actions/regenerate.svg")
    val toolWindow: Icon get() = load("/icons/gigachat-tb.png")
    val toolbar: Icon get() = load("/icons/toolbarIcon.png")

    val thumbUpFill: Icon get() = load("/icons/thumbs/thumb_up_fill.svg")
    val thumbUpOutline: Icon get() = load("/icons/thumbs/thumb_up_outline.svg")
    val thumbDownFill: Icon get() = load("/icons/thumbs/thumb_down_fill.svg")
    val thumbDownOutline: Icon get() = load("/icons/thumbs/thumb_down_outline.svg")

    val undoLeft: Icon get() = load("/icons/actions/Undo Left.svg")
    val vulnerability: Icon get() = load("/icons/vulnerabilityDetected.png")

    /**
     * findIcon returns null for a path with no matching resource; the elvis turns that into the
     * platform error icon.
     */
    private fun load(name: String): Icon = IconLoader.findIcon(name, javaClass)
        ?: AllIcons.Ide.ErrorPoint

}
