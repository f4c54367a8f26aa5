/*
 * Attaches ComponentValidators to text fields, which re-check the field on each document change,
 * and turns the current errors of a set of validators into one ConfigurationException. Both
 * validator builders force-unwrap the parent Disposable, so a null parent throws before any
 * validator is created.
 */
package com.syderix.sberai.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.text.StringUtil
import java.net.URI
import java.util.Objects
import java.util.stream.Collectors
import javax.swing.JTextField

/**
 * Consists of functions that might be useful for input validation
 */
object ValidatorsUtil {
    /**
     * Null validation infos are dropped and duplicate messages collapse in a set. The remaining
     * messages are joined with ", ", and nothing is thrown when no validator reports an error.
     */
    @Throws(ConfigurationException::class)
    fun validate(validators: Collection<ComponentValidator>) {
        validators.stream()
            .map { it.validationInfo }.filter { Objects.nonNull(it) }.map { it!!.message }.collect(Collectors.toSet())
            .takeIf { it.isNotEmpty() }?.let {
                throw ConfigurationException(it.joinToString(", "))
            }
    }

    /**
     * Empty text falls through to the range message, and so does a number out of range. For
     * example, with min 1 and max 10 the text "11" parses but fails the check. Non-numeric text
     * reports the NumberFormatException message instead.
     */
    fun addIntegerValidator(component: JTextField, parent: Disposable?, min: Int, max: Int): ComponentValidator =
        ComponentValidator(parent!!).withValidator {
            component.text.takeIf { StringUtil.isNotEmpty(it) }?.let {
                try {
                    val actualValue = it.toInt()
                    if (actualValue in min..max)
                        return@withValidator null
                } catch (nfe: NumberFormatException) {
                    return@withValidator ValidationInfo(nfe.message!!, component)
                }
            }
            return@withValidator ValidationInfo(
                "Expected integer from $min to $max", component
            )
        }.andRegisterOnDocumentListener(component).installOn(component)

    /**
     * Only text that URI.create rejects fails here, so many non-URL strings still pass. Empty text
     * gets "Invalid url".
     */
    fun addUrlValidator(component: JTextField, parent: Disposable?): ComponentValidator =
        ComponentValidator(parent!!).withValidator {
            component.text.takeIf { StringUtil.isNotEmpty(it) }?.let {
                try {
                    URI.create(it)
                    return@withValidator null
                } catch (iae: IllegalArgumentException) {
                    return@withValidator ValidationInfo(
                        "IllegalArgumentException", component
                    )
                }
            }
            return@withValidator ValidationInfo("Invalid url", component)
        }.andRegisterOnDocumentListener(component).installOn(component)
}
