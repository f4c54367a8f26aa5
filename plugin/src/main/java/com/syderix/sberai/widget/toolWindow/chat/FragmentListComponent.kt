/*
 * Rounded chat bubble that holds one component per message fragment, stacked vertically, with
 * optional trailing non-fragment items such as an error or loading panel. update reconciles the
 * children with a new fragment list: it drops trailing synthetic items, removes everything from
 * the first component whose kind no longer matches its fragment, refreshes the last kept
 * component, and asks componentFactory to build components for the remaining fragments.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.ui.components.panels.VerticalLayout
import com.syderix.sberai.client.chat.model.CodeFragment
import com.syderix.sberai.client.chat.model.MessageFragment
import com.syderix.sberai.client.chat.model.TextFragment
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JPanel

class FragmentListComponent(
    myColor: Color,
    borderInsets: Insets?,
    val componentFactory: (Int, MessageFragment) -> JComponent
) {

    val component: RoundedPanel = RoundedPanel(
        backgroundColor = myColor,
        borderInsets = borderInsets,
        radius = 26,
    )

    private val itemsPanel = JPanel(VerticalLayout(0)).apply {
        isOpaque = false
        inheritsPopupMenu = true
    }

    init {
        component.add(itemsPanel, BorderLayout.CENTER)
    }

    /**
     * Non-null only when the very last child is an ErrorItemPanel.
     */
    val error: ErrorItemPanel?
        get() = if (itemsPanel.componentCount > 0) itemsPanel.getComponent(itemsPanel.componentCount - 1) as? ErrorItemPanel else null

    val fragmentComponents: List<FragmentComponent>
        get() = itemsPanel.components.filterIsInstance<FragmentComponent>()

    private val lastComponent: Component?
        get() = if (itemsPanel.componentCount > 0) itemsPanel.getComponent(itemsPanel.componentCount - 1) else null

    fun isEmpty(): Boolean {
        return itemsPanel.componentCount == 0
    }

    /**
     * A component is reused if it is a TextFragmentComponent and its fragment is not a CodeFragment,
     * or it is not a TextFragmentComponent and its fragment is a CodeFragment.
     * E.g. components [Text, Code] with fragments [Text, Text] gives 1.
     */
    private fun firstStaleIndex(fragments: List<MessageFragment>): Int {
        val comps = fragmentComponents
        // When there are more components than fragments and all compared pairs match, the result
        // is fragments.size; for example, components [Text, Code, Text] with fragments [Text]
        // return 1, so the two extra components are removed.
        val limit = minOf(comps.size, fragments.size)
        for (i in 0 until limit) {
            val compOk = (comps[i] is TextFragmentComponent) != (fragments[i] is CodeFragment)
            if (!compOk) {
                return i
            }
        }
        return fragments.size
    }

    private fun removeFragmentsFrom(index: Int) {
        val stale = fragmentComponents.drop(index)
        if (stale.isEmpty()) return

        val first = stale.first()
        // The index among all children can differ from the fragment index, because non-fragment
        // items may sit between fragment components.
        val from = itemsPanel.components.indexOfFirst { it === first }
        if (from < 0) return

        // Removes from the end backwards, so the indices still to visit stay valid, and drops
        // every child from that point on, including non-fragment ones.
        for (i in itemsPanel.componentCount - 1 downTo from) {
            val c = itemsPanel.getComponent(i)
            itemsPanel.remove(i)
            if (c is Container) ChatUtils.disposeTree(c)
        }
    }

    // Удаляет синтетические хвосты (error/loading), но не трогает обычные фрагменты
    fun removeSynthetics() {
        // Pops trailing children until a FragmentComponent is last or the panel is empty.
        while (true) {
            val c = lastComponent ?: break
            if (c is FragmentComponent) break
            itemsPanel.remove(c)
            if (c is Container) ChatUtils.disposeTree(c)
        }
    }

    fun update(fragments: List<MessageFragment>) {
        // With an empty list, synthetic tails are not removed here; removeFragmentsFrom(0) below
        // still removes any that follow the first fragment component.
        if (fragments.isNotEmpty() && itemsPanel.componentCount > 0) {
            removeSynthetics()
        }
        val idx = firstStaleIndex(fragments)
        removeFragmentsFrom(idx)

        var comps = fragmentComponents
        if (comps.isNotEmpty()) {
            val last = comps.last()
            // Only the last kept component is refreshed, using the fragment at its own index;
            // earlier ones keep their content.
            val lastFragment = fragments.getOrNull(comps.size - 1)

            lastFragment?.let {
                val newFragment: MessageFragment = if (last is TextFragmentComponent) {
                    // Fragment types other than CodeFragment reach a text component re-wrapped as
                    // a plain TextFragment with the same content.
                    TextFragment(it.content)
                } else {
                    it
                }

                last.update(newFragment)
            }
        }

        comps = fragmentComponents
        // The factory receives each new fragment's index in the list.
        for (i in comps.size until fragments.size) {
            val f = fragments[i]
            val new = componentFactory(i, f)
            itemsPanel.add(new)
        }
    }

    fun addItem(component: Component, index: Int = -1) {
        // The default index of -1 appends the component to the end.
        itemsPanel.add(component, index)
    }

    fun setFontSizes(value: Int) {
        // Only direct children are reached; HasFont components nested deeper are not updated.
        for (child in itemsPanel.components) {
            if (child is HasFont) {
                child.setFontSize(value)
            }
        }
    }

}
