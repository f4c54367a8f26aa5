/*
 * Shows one completion through editor inlays: the first line inline at the offset and any further
 * lines in a block inlay below it. The object registers itself under the parent Disposable and
 * each inlay it creates under itself, so disposing either removes the inlays. Its inlay fields
 * stay null until render creates them; offset, bounds and isEmpty report only on inlays that
 * exist.
 */
package com.syderix.sberai.completion.inline.render

import com.intellij.diagnostic.PluginException
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.util.Disposer
import com.syderix.sberai.completion.inline.CompletionPreviewInsertionHint
import com.syderix.sberai.completion.inline.Utils
import com.syderix.sberai.completion.lookup.TellaVanCompletion
import java.awt.Rectangle

class DefaultTellaVanInlay(parent: Disposable) : TellaVanInlay {
    private var beforeSuffixInlay: Inlay<InlineElementRenderer>? = null
    private var afterSuffixInlay: Inlay<InlineElementRenderer>? = null
    private var blockInlay: Inlay<BlockElementRenderer>? = null
    private var insertionHint: CompletionPreviewInsertionHint? = null

    init {
        Disposer.register(parent, this)
    }

    override val offset: Int?
        get() {
            // Takes the first non-null offset in the order before-suffix, after-suffix, block.
            return beforeSuffixInlay?.offset ?: afterSuffixInlay?.offset ?: blockInlay?.offset

        }

    override val bounds: Rectangle?
        get() {
            // Without a before-suffix inlay the result is null even if a block inlay exists;
            // otherwise a new Rectangle is grown to the union of all present inlays.
            val rectangle = beforeSuffixInlay?.bounds?.let { Rectangle(it) } ?: return null
            afterSuffixInlay?.bounds?.let { rectangle.add(it) }
            blockInlay?.bounds?.let { rectangle.add(it) }
            return rectangle
        }

    override fun isEmpty(): Boolean  {
        return beforeSuffixInlay == null && afterSuffixInlay == null && blockInlay == null
    }

    /**
     * Each inlay is disposed and its field cleared, so isEmpty becomes true and a second call does
     * nothing.
     */
    override fun dispose() {
        beforeSuffixInlay?.let {
            Disposer.dispose(it)
            beforeSuffixInlay = null
        }
        afterSuffixInlay?.let {
            Disposer.dispose(it)
            afterSuffixInlay = null
        }
        blockInlay?.let {
            Disposer.dispose(it)
            blockInlay = null
        }
    }

    override fun render(editor: Editor, completion: TellaVanCompletion, offset: Int) {
        val lines = Utils.asLines(completion.completion)
        // When the line list is empty nothing is drawn and shown stays unchanged.
        val firstLine = lines.firstOrNull() ?: return

        // Set before any inlay is added, so it stays true even if adding the inline element fails.
        completion.shown = true

        beforeSuffixInlay = renderInline(editor, firstLine, offset)
        // With three lines, the first goes inline and the other two form one block inlay at the
        // same offset.
        if (lines.size > 1) {
            renderBlock(lines.drop(1), editor, offset)
        }

        // Built last, from this inlay and the full completion text.
        insertionHint = CompletionPreviewInsertionHint(editor, this, completion.completion)
    }

    private fun renderBlock(lines: List<String>, editor: Editor, offset: Int) {
        val renderer = BlockElementRenderer(editor, lines, deprecated = false)
        // Arguments: offset, relates to preceding text, shown below the line, priority 1; a null
        // result leaves blockInlay null.
        val blockInlay = editor.inlayModel.addBlockElement(
            offset,
            true,
            false,
            1,
            renderer
        )?.also {
            Disposer.register(this, it)
        }
        this.blockInlay = blockInlay
    }

    private fun renderInline(editor: Editor, before: String, offset: Int): Inlay<InlineElementRenderer>? {
        return try {
            editor.inlayModel.addInlineElement(offset, true, InlineElementRenderer(editor, before, false))?.also {
                Disposer.register(this, it)
            }
        } catch (e: com.intellij.diagnostic.PluginException) {
            null
        }
    }
}
