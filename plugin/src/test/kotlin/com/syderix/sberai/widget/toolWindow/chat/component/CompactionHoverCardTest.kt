/*
 * Builds a CompactionHoverCard on the event dispatch thread and checks its percentage label and
 * compress button before and after one updateState call. A local counter records each compaction
 * callback.
 */
package com.syderix.sberai.widget.toolWindow.chat.component

import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.widget.common.button.RoundedButton
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The context-usage card of the chat's usage indicator: the share used, and compaction offered only while the chat is idle. */
class CompactionHoverCardTest {
    @Test
    fun `the usage card shows the share of the context and compacts only while idle`() {
        var compacted = 0
        SwingUtilities.invokeAndWait {
            // 45,000 of 128,000 is 35.2%, shown as "35%". With idle=false the compress button is
            // disabled.
            val card = CompactionHoverCard(45_000, 128_000, idle = false) { compacted++ }
            fun labels() = UIUtil.findComponentsOfType(card, JBLabel::class.java).map { it.text }
            assertTrue("35%" in labels(), "${labels()}")
            val compress = UIUtil.findComponentsOfType(card, RoundedButton::class.java).single()
            assertFalse(compress.isEnabled)
            // 200,000 of 128,000 would be 156%, capped at "100%". With idle=true the button is
            // enabled, so the click reaches the callback once.
            card.updateState(200_000, 128_000, idle = true)
            assertTrue("100%" in labels(), "usage past the context shows as full: ${labels()}")
            compress.doClick()
            assertEquals(1, compacted)
        }
    }
}
