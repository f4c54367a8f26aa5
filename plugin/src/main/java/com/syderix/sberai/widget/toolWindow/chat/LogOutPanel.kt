/*
 * Builds a transparent bar with two rounded buttons. The left button gathers OS, IDE, JDK, plugin,
 * device and network details into newline-separated text, copies it to the clipboard and confirms
 * with an info dialog. The right button opens a fixed web page in the system browser. Errors while
 * collecting or copying are only logged as warnings, but cancellation exceptions are rethrown.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.util.DeviceIdUtils
import com.syderix.sberai.util.openapi.PluginUtils
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.net.NetworkInterface
import java.util.concurrent.CancellationException

class LogOutPanel : BorderLayoutPanel() {
    init {
        isOpaque = false
        border = JBUI.Borders.empty(6)
        addToLeft(roundedButton(TellaVanBundle.message("giga.code.signin.copy-diagnostic-info")) {
            try {
                ChatUtils.copyToClipboard(collectDiagnosticInfo())
                Messages.showInfoMessage(
                    this,
                    TellaVanBundle.message("giga.code.signin.copy-diagnostic-info.success"),
                    TellaVanBundle.message("giga.code.signin.copy-diagnostic-info")
                )
            } catch (e: Throwable) {
                // Cancellation is passed on so a cancelling caller still sees it. Any other error,
                // such as a SocketException from interface enumeration, becomes a warning, and no
                // success dialog is shown.
                if (e is CancellationException) throw e
                logger.warn("Unable to collect diagnostic info!", e)
            }
        })
        addToRight(roundedButton(TellaVanBundle.message("giga.code.signin.logout")) {
            BrowserUtil.browse("https://gitverse.ru/services/tellavan")
        })
    }

    /**
     * Both buttons share the same background color, and each click runs the handler once through
     * an action listener.
     */
    private fun roundedButton(title: String, handler: () -> Unit): RoundedButton =
        RoundedButton(text = title, color = ChatUtils.COMPONENT_BACKGROUND_COLOR).apply {
            isBorderPainted = true
            addActionListener { handler() }
        }

    /**
     * Every section ends with a newline, so the result is seven labelled lines, from "OS: …" down
     * to "IP address: […]", each followed by a line break.
     */
    private fun collectDiagnosticInfo() = buildString {
        append("OS: ").append(SystemInfo.getOsNameAndVersion()).append('\n')
        append(getIdeInfo()).append('\n')
        append(getJdkInfo()).append('\n')
        append("Plugin version: ").append(PluginUtils.tellaVanPluginVersion).append('\n')
        // Falls back to "Unknown" when the plugin.path system property is not set.
        append("Plugin path: ").append(System.getProperty("plugin.path", "Unknown")).append('\n')
        append("Device ID: ").append(DeviceIdUtils.getDeviceId()).append('\n')
        // The set is appended through its toString, giving a bracketed, comma-separated list, or
        // "[]" when no interface qualifies.
        append("IP address: ").append(ipAddresses).append('\n')
    }

    private fun getIdeInfo() = ApplicationInfo.getInstance().let {
        "IDE: ${it.fullApplicationName}, Build # ${it.build.asString()}"
    }

    /**
     * Each property falls back to "unknown", so a missing property never appears as "null" in the
     * text.
     */
    private fun getJdkInfo(): String = System.getProperties().let {
        val version = it.getProperty("java.version", "unknown")
        val vm = it.getProperty("java.vm.name", "unknown")
        val vendor = it.getProperty("java.vendor", "unknown")
        "JDK: $version, VM: $vm, Vendor: $vendor"
    }

    /**
     * Recomputed on every read. It enumerates the network interfaces, keeps those that are up and
     * not loopback, and adds the textual form of each of their addresses. The set drops any
     * address seen twice.
     */
    private val ipAddresses: Set<String>
        get() = buildSet {
            NetworkInterface.networkInterfaces()
                .filter {
                    it.isUp && !it.isLoopback
                }
                .forEach {
                    it.inetAddresses.iterator().forEach { address -> add(address.hostAddress) }
                }
        }

    companion object {
        private val logger = Logger.getInstance(LogOutPanel::class.java)
    }
}
