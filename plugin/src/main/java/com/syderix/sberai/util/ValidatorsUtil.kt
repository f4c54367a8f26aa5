/*
 * Builds IntelliJ ComponentValidators that recheck a text field on every document change and show
 * the result on that field. validate then reads the current result of each validator and joins any
 * failures into one ConfigurationException. A parent Disposable must be passed, since both
 * builders force-unwrap it.
 */
package com.syderix.sberai.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.text.StringUtil
import com.syderix.sberai.widget.TellaVanBundle
import java.net.URI
import java.util.Objects
import java.util.function.Function
import java.util.function.Supplier
import java.util.stream.Collectors
import javax.swing.JTextField

object ValidatorsUtil {
    fun addIntegerValidator(
        component: JTextField,
        parent: Disposable?,
        min: Int,
        max: Int
    ): ComponentValidator {
        // A null parent throws here, before any validator is built.
        return ComponentValidator(parent!!).withValidator(Supplier<ValidationInfo?> {
            val value = component.getText()
            if (StringUtil.isNotEmpty(value)) {
                try {
                    val intValue: Int = value.toInt()
                    // Both bounds are inclusive: with min 1 and max 10, "10" passes but "11" falls
                    // through to the range message.
                    if (min <= intValue && intValue <= max) {
                        return@Supplier null
                    }
                } catch (nfe: NumberFormatException) {
                    // Text such as "abc" reports the parser's own message instead of the range
                    // message.
                    return@Supplier ValidationInfo(nfe.message!!, component)
                }
            }
            // Reached for empty text and for numbers outside the range.
            ValidationInfo(
                TellaVanBundle.message("giga.code.validation.expected.integer.from.min.to.max", min, max),
                component
            )
        }).andRegisterOnDocumentListener(component)
            .installOn(component)
    }

    fun addUrlValidator(
        component: JTextField,
        parent: Disposable?
    ): ComponentValidator {
        return ComponentValidator(parent!!).withValidator(Supplier<ValidationInfo?> {
            val value = component.getText()
            if (StringUtil.isNotEmpty(value)) {
                try {
                    // Only the syntax is checked, so a relative string such as "abc" passes.
                    URI.create(value)
                } catch (iae: IllegalArgumentException) {
                    return@Supplier ValidationInfo("IllegalArgumentException", component)
                }
                return@Supplier null
            }
            // Empty text counts as an invalid URL.
            ValidationInfo(TellaVanBundle.message("giga.code.validation.invalid.url"), component)
        }).andRegisterOnDocumentListener(component)
            .installOn(component)
    }

    @Throws(ConfigurationException::class)
    fun validate(validators: Collection<ComponentValidator>) {
        // Collecting into a set drops duplicate messages, and the order of the joined text is not
        // fixed.
        val errors = validators.stream()
            .map(Function { obj: ComponentValidator -> obj.getValidationInfo() })
            .filter(Objects::nonNull)
            .map(Function { obj: ValidationInfo? -> obj!!.message })
            .collect(Collectors.toSet())
        if (errors.isNotEmpty()) {
            throw ConfigurationException(java.lang.String.join(", ", errors))
        }
    }
}
