package com.syderix.sberai.widget.toolWindow.chat.util

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.agent.FinalAnswerToolCall
import com.syderix.sberai.agent.Message
import com.syderix.sberai.agent.ToolCall
import com.syderix.sberai.client.chat.model.ChatPair
import com.syderix.sberai.client.chat.model.Role
import java.awt.Container
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.time.format.DateTimeFormatter
import javax.swing.JComponent

/**
 * Built on first use. It writes no "---" marker, never wraps lines, writes multi-line strings as
 * literal blocks and dates as text, and skips null properties.
 */
internal val YAML_OBJECT_MAPPER: ObjectMapper by lazy {
    ObjectMapper(
        YAMLFactory()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            .disable(YAMLGenerator.Feature.SPLIT_LINES)
            .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
            .enable(YAMLGenerator.Feature.LITERAL_BLOCK_STYLE)
    )
        .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)
        .registerModules(JavaTimeModule())
        .registerKotlinModule()
}

fun JComponent.visibleOnHoverMouseListener(): MouseAdapter {
    return object : MouseAdapter() {
        override fun mouseEntered(e: MouseEvent?) {
            isVisible = true
        }

        override fun mouseExited(e: MouseEvent?) {
            isVisible = false
        }
    }
}

fun JComponent.visibleOnHoverMouseListener(vararg components: JComponent): MouseAdapter {
    return object : MouseAdapter() {
        override fun mouseEntered(e: MouseEvent?) {
            isVisible = true
            components.forEach { it.isVisible = true }
        }

        override fun mouseExited(e: MouseEvent?) {
            isVisible = false
            components.forEach { it.isVisible = false }
        }
    }
}

/**
 * Удаляет компонент по индексу и диспозит его, если он [Disposable] или детей, если он [Container]
 */
fun Container.removeAndDispose(index: Int) {
    // Read the component before removing it, because after remove(index) that index points at the
    // next child.
    val component = getComponent(index)
    remove(index)
    // A Disposable component is disposed as a whole, and its children are not walked separately.
    if (component is Disposable) Disposer.dispose(component)
    else if (component is Container) ChatUtils.disposeTree(component)
}

/**
 * Создает кликабельный тег
 */
fun createClickableLabel(text: String, onClick: () -> Unit): JBLabel {
    return JBLabel(text).apply {
        foreground = UIUtil.getContextHelpForeground()
        border = JBUI.Borders.emptyTop(4)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

        addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent?) {
                // Fires only when the button is released inside the label, so dragging out before
                // release cancels the click.
                if (e != null && contains(e.point)) {
                    onClick()
                }
            }

            override fun mouseEntered(e: MouseEvent?) {
                foreground = JBUI.CurrentTheme.Arrow.foregroundColor(true)
            }

            override fun mouseExited(e: MouseEvent?) {
                foreground = UIUtil.getContextHelpForeground()
            }
        })
    }
}

/**
 * Local time to whole seconds, with no zone.
 */
private val DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

fun ChatPair.toYaml(): Any? {
    return buildMap<String, Any?> {
        put("from", Role.USER.toString())
        put("at", request.time.format(DATE_FORMATTER))
        put("query", request.rawContent.toYaml())
        response?.let {
            put("from", Role.ASSISTANT.toString())
            put("at", it.time.format(DATE_FORMATTER))
            put("answer", it.rawContent.toYaml())
        }
    }
}

private fun Message.toYaml(): Any? {
    return when (this) {
        is Message.AbstractUserMessage -> buildMap<String, Any?> {
            put("text", rawText)
            if (files.isNotEmpty()) put(
                "files",
                files.map { mapOf("path" to it.path, "content" to it.content.toYaml()) }
            )
        }

        is Message.AssistantMessage -> if (content.isNotEmpty()) mapOf("content" to content.toYaml()) else tool?.toYaml()
        is Message.ToolMessage -> mapOf("text" to text.toYaml())
    }
}

private fun ToolCall.toYaml(): Any? {
    return when (this) {
        is FinalAnswerToolCall -> mapOf("answer" to answer.toYaml())
        else -> YAML_OBJECT_MAPPER.convertValue(this, object : TypeReference<Map<String, Any>>() {}).toYaml()
    }
}

private fun Any?.toYaml(): Any? {
    return when (this) {
        is CharSequence -> if (isNotEmpty()) toYaml() else null
        is List<*> -> toYaml()
        is Map<*, *> -> toYaml()
        else -> null
    }
}

// Drops non-string keys and the "id"/"status" service fields
private fun Map<*, *>.toYaml(): Map<*, *> {
    val result = LinkedHashMap<Any?, Any?>()
    for ((key, value) in this) {
        val k = key as? CharSequence ?: continue
        if (k in setOf("id", "status")) continue
        result.put(k, value.toYaml())
    }
    return result
}

/**
 * Null elements are dropped, so a list like ["a", "", 5] becomes ["a"].
 */
private fun List<*>.toYaml(): List<Any?> = mapNotNull { it.toYaml() }

/**
 * Trims trailing whitespace on each line and joins with \n, which also turns \r\n into \n. For
 * example, "a  \r\nb " becomes "a\nb".
 */
private fun CharSequence.toYaml(): String = lineSequence().joinToString("\n") { it.trimEnd() }
