/*
 * Builds a settings form for an SbertrackMcpConfiguration and moves data between the form and that
 * configuration in both directions. Construction lays out the rows and stores each input component
 * in a lateinit field. init copies a configuration into those components, and reading
 * configuration assembles a new object from their current contents. tryInit lets a caller offer
 * any McpConfiguration and fills the form only when the type matches.
 */
package com.syderix.sberai.mcp.settings

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.ComponentWithBrowseButton
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.fields.ExpandableTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.syderix.sberai.mcp.client.McpConfiguration
import com.syderix.sberai.mcp.client.SbertrackMcpConfiguration
import com.syderix.sberai.widget.TellaVanBundle

class SbertrackMcpConfigurationEditPanel : McpConfigurationEditPanel<SbertrackMcpConfiguration> {

    /**
     * Returns false without touching the fields when the configuration belongs to another type, so
     * a caller can try several panels in turn.
     */
    override fun tryInit(configuration: McpConfiguration): Boolean {
        if (configuration is SbertrackMcpConfiguration) {
            init(configuration)
            return true
        }
        return false
    }

    override val panel: DialogPanel

    private lateinit var nameField: JBTextField
    private lateinit var addressField: JBTextField
    private lateinit var userNameField: JBTextField
    private lateinit var passwordField: JBPasswordField
    private lateinit var certField: ComponentWithBrowseButton<ExpandableTextField>
    private lateinit var skipCertVerification: JBCheckBox


    /**
     * Every lateinit field is assigned while this builder runs, so init and the configuration
     * getter can read them as soon as construction finishes.
     */
    init {
        panel = panel {
            row(TellaVanBundle.message("giga.code.mcp.server.name")) {
                nameField = textField().align(AlignX.FILL).component
            }
            row(TellaVanBundle.message("giga.code.mcp.server.address")) {
                addressField = textField().align(AlignX.FILL).component
            }
            row(TellaVanBundle.message("giga.code.mcp.server.user-name")) {
                userNameField = textField().align(AlignX.FILL).component
            }
            row(TellaVanBundle.message("giga.code.mcp.server.password")) {
                passwordField = passwordField().align(AlignX.FILL).component
            }
            row(TellaVanBundle.message("giga.code.mcp.server.cert")) {
                val descriptor = FileChooserDescriptorFactory.createSingleFileDescriptor("pem")
                // The lambda turns the chosen file into the field text: replace removes every
                // occurrence of both markers and all whitespace, leaving only the encoded lines
                // joined into one string.
                certField = expandableTextFieldWithBrowseButton(
                    this,
                    descriptor
                ) { virtualFile: VirtualFile ->
                    // Keep only the base64 body of the PEM certificate
                    VirtualFileUtil.readText(virtualFile)
                        .replace("-----BEGIN CERTIFICATE-----", "")
                        .replace("-----END CERTIFICATE-----", "")
                        .replace("\\s".toRegex(), "")
                }
            }
            row {
                skipCertVerification = checkBox(SKIP_CERT_VERIFY_MESSAGE)
                    .onChanged {
                        // certField is assigned in the row above, so it already exists when this
                        // listener runs; ticking the box disables certificate input.
                        certField.isEnabled = !it.isSelected
                    }
                    .align(AlignX.LEFT)
                    .component
            }
        }
    }

    override fun init(configuration: SbertrackMcpConfiguration) {
        nameField.text = configuration.name
        addressField.text = configuration.address
        userNameField.text = configuration.userName
        passwordField.text = configuration.password
        certField.childComponent.text = configuration.cert
        skipCertVerification.isSelected = configuration.skipCertValidation
    }

    /**
     * Each read builds a new configuration from the current field values, so edits in the form
     * show up only when this getter is called again.
     */
    override val configuration: SbertrackMcpConfiguration get() {
        // The password field hands back a char array, which is turned into a String here.
        return SbertrackMcpConfiguration(
            name = nameField.text,
            address = addressField.text,
            userName = userNameField.text,
            password = passwordField.password.concatToString(),
            cert = certField.childComponent.text,
            skipCertValidation = skipCertVerification.isSelected
        )
    }
}
