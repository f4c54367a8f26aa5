package com.syderix.sberai.completion.inline.render

/**
 * Инструкции для рендеринга.
 *
 * @property firstLine Способ отображения первой строки.
 * @property shouldRenderBlock Нужно ли отображать блок.
 */
data class RenderingInstructions(
    val firstLine: FirstLineRendering,
    val shouldRenderBlock: Boolean
)
