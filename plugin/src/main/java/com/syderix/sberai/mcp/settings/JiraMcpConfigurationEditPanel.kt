/*
 * Builds a settings form for the bundled server configuration and converts between it and the
 * form's fields. init copies a configuration into the fields, and the configuration getter reads
 * them back into a new BundledJiraMcpConfiguration on every access. tryInit lets a caller offer
 * any McpConfiguration and load it only when the type matches. The lateinit fields are assigned
 * while the panel property is built, so they are ready once the object is constructed.
 */
package com.syderix.sberai.mcp.settings

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.ComponentWithBrowseButton
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.vfs.readText
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.fields.ExpandableTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.syderix.sberai.mcp.client.BundledJiraMcpConfiguration
import com.syderix.sberai.mcp.client.McpConfiguration
import com.syderix.sberai.widget.TellaVanBundle

class JiraMcpConfigurationEditPanel : McpConfigurationEditPanel<BundledJiraMcpConfiguration> {
    lateinit var nameField: JBTextField
    lateinit var addressField: JBTextField
    lateinit var tokenField: JBPasswordField
    lateinit var certField: ComponentWithBrowseButton<ExpandableTextField>
    lateinit var skipCertVerification: JBCheckBox

    override val panel: DialogPanel = panel {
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
            val descriptor = FileChooserDescriptorFactory.createSingleFileDescriptor("pem")
            // The browse action reads the chosen file and keeps only the certificate body. A file
            // with the lines "-----BEGIN CERTIFICATE-----", "AAA", "BBB=" and "-----END
            // CERTIFICATE-----" becomes "AAABBB=", because every whitespace character is also
            // removed.
            certField = expandableTextFieldWithBrowseButton(
                this, descriptor
            ) { file ->
                // Keep only the base64 body of the PEM certificate
                file.readText()
                    .replace("-----BEGIN CERTIFICATE-----", "")
                    .replace("-----END CERTIFICATE-----", "")
                    .replace(Regex("\\s"), "")
            }
        }
        row(null) {
            // Checking the box disables the certificate field, and unchecking enables it again.
            // The lambda uses certField, which the row above has already assigned.
            skipCertVerification = checkBox(SKIP_CERT_VERIFY_MESSAGE)
                .onChanged { checkBox ->
                    certField.isEnabled = !checkBox.isSelected
                }
                .align(AlignX.LEFT)
                .component
        }
    }

    /**
     * Returns false without touching the fields when the configuration is of another type.
     */
    override fun tryInit(configuration: McpConfiguration): Boolean {
        if (configuration is BundledJiraMcpConfiguration) {
            init(configuration)
            return true
        }
        return false
    }

    override fun init(configuration: BundledJiraMcpConfiguration) {
        nameField.text = configuration.name
        addressField.text = configuration.address
        tokenField.text = configuration.token
        certField.childComponent.text = configuration.cert
        skipCertVerification.isSelected = configuration.skipCertValidation
    }

    override val configuration: BundledJiraMcpConfiguration
        get() {
            val name = nameField.text
            val address = addressField.text
            // The password field gives a char array, which is joined here into one string with no
            // separator.
            val token = tokenField.password.joinToString("")
            val cert = certField.childComponent.text
            return BundledJiraMcpConfiguration(
                name = name,
                address = address,
                token = token,
                cert = cert,
                skipCertValidation = skipCertVerification.isSelected,
            )
        }
}
