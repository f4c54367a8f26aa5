/*
 * Builds a settings form for editing a bundled Confluence MCP configuration: name, address, token,
 * PEM certificate and a checkbox to skip certificate checks. The lateinit fields are assigned
 * inside the panel builder, which runs when the object is constructed, so they are ready before
 * init or the configuration getter is called. tryInit accepts any McpConfiguration but fills the
 * form only for the Confluence type. The configuration getter builds a fresh object from whatever
 * the fields hold at the moment it is read.
 */
package com.syderix.sberai.mcp.settings

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.ComponentWithBrowseButton
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.fields.ExpandableTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.syderix.sberai.mcp.client.BundledConfluenceMcpConfiguration
import com.syderix.sberai.mcp.client.McpConfiguration
import com.syderix.sberai.widget.TellaVanBundle

class ConfluenceMcpConfigurationEditPanel : McpConfigurationEditPanel<BundledConfluenceMcpConfiguration> {
    lateinit var nameField: JBTextField
    lateinit var addressField: JBTextField
    lateinit var tokenField: JBPasswordField
    lateinit var certField: ComponentWithBrowseButton<ExpandableTextField>
    lateinit var skipCertVerification: JBCheckBox

    override val panel = panel {
        row(TellaVanBundle.message("giga.code.mcp.server.name")) {
            nameField = textField().align(AlignX.FILL).component
        }

        row(TellaVanBundle.message("giga.code.mcp.server.address")) {
            addressField = textField().align(AlignX.FILL).component
        }

        row(TellaVanBundle.message("giga.code.mcp.server.token")) {
            tokenField = passwordField().align(AlignX.FILL).component
        }

        row(TellaVanBundle.message("giga.code.mcp.server.cert")) {
            // The chooser offers a single file filtered to the pem extension, and the lambda turns
            // the chosen file into the text placed in the field.
            val fileChooserDesc = FileChooserDescriptorFactory.createSingleFileDescriptor("pem")
            // Strips the PEM armor and all whitespace, leaving only the base64 body
            certField = expandableTextFieldWithBrowseButton(fileChooserDesc) {
                VirtualFileUtil.readText(it)
                    .replace("-----BEGIN CERTIFICATE-----", "")
                    .replace("-----END CERTIFICATE-----", "")
                    .replace("""\s""".toRegex(), "")
            }
        }

        row {
            // Ticking the box disables the certificate field, and unticking it enables the field
            // again.
            skipCertVerification = checkBox(SKIP_CERT_VERIFY_MESSAGE)
                .onChanged { certField.isEnabled = !it.isSelected }
                .align(AlignX.LEFT)
                .component
        }
    }

    /**
     * Returns true and fills the form only for the Confluence type; any other configuration leaves
     * the fields untouched and yields false.
     */
    override fun tryInit(configuration: McpConfiguration) = when (configuration) {
        is BundledConfluenceMcpConfiguration -> {
            init(configuration); true
        }

        else -> false
    }

    override fun init(configuration: BundledConfluenceMcpConfiguration) {
        nameField.text = configuration.name
        addressField.text = configuration.address
        tokenField.text = configuration.token
        certField.childComponent.text = configuration.cert
        skipCertVerification.isSelected = configuration.skipCertValidation
    }

    /**
     * A new object is built on every read, so values not passed here, such as id, are not carried
     * over from the configuration given to init; the password char array is turned into a String.
     */
    override val configuration get() = BundledConfluenceMcpConfiguration(
        name = nameField.text,
        address = addressField.text,
        token = tokenField.password.concatToString(),
        cert = certField.childComponent.text,
        skipCertValidation = skipCertVerification.isSelected,
    )

    /**
     * Only delegates to the inherited default validation; no field-specific checks are added here.
     */
    override fun validateAll() = super.validateAll()
}
