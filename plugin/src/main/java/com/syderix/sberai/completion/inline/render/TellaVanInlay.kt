package com.syderix.sberai.completion.inline.render

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.syderix.sberai.completion.lookup.TellaVanCompletion
import java.awt.Rectangle
import kotlin.jvm.JvmStatic

/**
 * Представляет собой инлей в редакторе для отображения кандидата для дополнения кода.
 * Состоит из нескольких элементов: текст после суффикса, текст до суффикса и текст блока.
 */
interface TellaVanInlay : Disposable {

    /**
     * Возвращает offset, если он существует.
     */
    val offset: Int?

    /**
     * Проверяет, является ли текущий объект пустым.
     *
     * @return true, если текущий объект пустой, и false в противном случае.
     */
    fun isEmpty(): Boolean

    /**
     * Возвращает границы класса базового элемента.
     *
     * @return Объект, представляющий границы класса базового элемента,
     * либо null, если границы отсутствуют.
     */
    val bounds: Rectangle?

    /**
     * Визуализация дополнения в редакторе.
     *
     * @param editor Редактор, для которого выполняется рендеринг.
     * @param completion Дополнение для отображения.
     * @param offset Смещение относительно начала документа.
     */
    fun render(editor: Editor, completion: TellaVanCompletion, offset: Int)

    companion object {
        // JvmStatic lets Java callers write TellaVanInlay.create directly.
        @JvmStatic
        fun create(parent: Disposable): TellaVanInlay {
            // The new inlay registers itself under parent, so it is disposed together with parent.
            return DefaultTellaVanInlay(parent)
        }
    }
}
