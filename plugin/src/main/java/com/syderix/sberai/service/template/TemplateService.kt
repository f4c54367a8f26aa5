/*
 * Renders FreeMarker templates loaded from the classpath folder /templates into strings, using the
 * given object as the data model.
 */
package com.syderix.sberai.service.template

import com.intellij.openapi.components.Service
import freemarker.template.Configuration
import freemarker.template.Version
import java.io.StringWriter

@Service
class TemplateService {
    private val config = Configuration(Version(2, 3, 31)).apply {
        setClassForTemplateLoading(TemplateService::class.java, "/templates")
    }

    fun process(template: String, context: Any): String {
        val writer = StringWriter()
        // Template lookup or rendering errors propagate to the caller.
        config.getTemplate(template).process(context, writer)
        return writer.buffer.toString()
    }
}
