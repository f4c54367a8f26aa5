/*
 * Registers a basic completion provider for every PSI element. In Java files it first wraps the
 * result set with the Java plugin's sorting, reached by reflection. The init block looks up
 * addJavaSorting once; if the Java plugin is absent or the lookup fails, completion runs unsorted.
 * After variants are filled, a shared lookup listener is attached to the editor's active lookup.
 */
package com.syderix.sberai

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.patterns.PlatformPatterns.psiElement
import com.syderix.sberai.completion.lookup.TellaVanCompletionProvider
import com.syderix.sberai.completion.lookup.listener.TellaVanLookupListener
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.LanguageUtils
import com.syderix.sberai.util.openapi.PluginUtils

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Класс для работы с контрибьюторами автодополнения
 */
class TellaVanCompletionContributor : CompletionContributor() {
    /**
     * Null when the Java plugin is missing or its sorting method was not found; checked before
     * every use.
     */
    private var addJavaSortingMethod: Method? = null

    init {
        try {
            val javaPluginDescriptor = PluginUtils.plugins.firstOrNull { it.name == "Java" };
            if (null != javaPluginDescriptor) {
                // The class is loaded and initialized with the Java plugin's class loader; the
                // first public method named addJavaSorting is taken without checking its parameter
                // types.
                addJavaSortingMethod = Class.forName(
                    JAVA_COMPLETION_SORTING,
                    true,
                    javaPluginDescriptor.pluginClassLoader
                ).methods.firstOrNull { it.name == "addJavaSorting" }
                    ?: throw NoSuchMethodException("com.intellij.codeInsight.completion.JavaCompletionSorting.addJavaSorting()")
            }
        } catch (th: Exception) {
            logger<TellaVanCompletionContributor>().warn(th)
        }

        extend(
            CompletionType.BASIC,
            psiElement(),
            TellaVanCompletionProvider()
        )
    }

    override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
        if (null != addJavaSortingMethod && parameters.isJava()) {
            val sortedResult = try {
                // Called with a null receiver as a static method; the returned result set replaces
                // result for the rest of this completion.
                addJavaSortingMethod!!.invoke(null, parameters, result) as CompletionResultSet
            } catch (e: Exception) {
                // Cancellation is passed on; other errors from addJavaSorting are logged and
                // completion falls back to the unsorted result set.
                val cause = (e as? InvocationTargetException)?.targetException ?: e
                if (cause is ProcessCanceledException) {
                    throw cause
                }
                logger<TellaVanCompletionContributor>().warn(cause)
                result
            }
            super.fillCompletionVariants(parameters, sortedResult)
        } else {
            super.fillCompletionVariants(parameters, result)
        }

        registerLookupListener(parameters, TellaVanLookupListener.getInstance())
    }

    private fun registerLookupListener(parameters: CompletionParameters, lookupListener: LookupListener) {
        // Removing before adding stops the singleton listener from being attached twice when
        // variants are filled again for the same lookup.
        val activeLookup = LookupManager.getActiveLookup(parameters.editor) ?: return
        activeLookup.removeLookupListener(lookupListener)
        activeLookup.addLookupListener(lookupListener)
    }

    companion object {
        private const val JAVA_COMPLETION_SORTING = "com.intellij.codeInsight.completion.JavaCompletionSorting"
        private fun CompletionParameters.isJava(): Boolean = Language.JAVA == LanguageUtils.extractLanguage(this)
    }
}
