/*
 * Opens the plug-in's settings pages the way the IDE's settings dialog does. It checks three
 * things: each page builds a non-trivial form, a toggled option on the main page is written
 * through apply, and an environment preset on the advanced page switches the config URL and
 * distribution. The project is prepared when the test class is instantiated, before any page is
 * built. Buttons are found by walking the Swing tree and matching their exact text, so a changed
 * label or bundle message makes the lookup fail with NoSuchElementException.
 */
package com.syderix.sberai.service.settings.configurable

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.syderix.sberai.Standin
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.service.settings.TellaVanDistribution
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.settings.PluginEnvironment
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The settings pages the plug-in registers, as the IDE's settings dialog opens and applies them. */
class SettingsPagesTest {
    /**
     * Runs when the test instance is created: a fresh application on a default backend, then a
     * single open project.
     */
    private val project = run {
        Standin.app(Standin.backend())
        // The main page reads "the" open project, so others' projects are closed first.
        ProjectManager.getInstance().openProjects.forEach { ProjectManager.getInstance().closeAndDispose(it) }
        Standin.openProject()
    }

    /**
     * Pre-order walk: the component itself, then each child's subtree in turn. A non-container
     * yields only itself.
     */
    private fun Component.all(): Sequence<Component> = sequenceOf(this) + ((this as? Container)?.components?.asSequence()?.flatMap { it.all() } ?: emptySequence())
    private fun Component.button(text: String) = all().filterIsInstance<AbstractButton>().first { it.text == text }

    @Test
    fun `each settings page builds its component`() {
        val pages = ShowSettingsUtil.getInstance().configurables(project)
        // Compared element by element, so both the page titles and their order are checked.
        assertEquals(listOf("TellaVan", "MCP Servers", "Prompt Library", "Rules"), pages.map { it.getDisplayName() })
        pages.forEach { page ->
            val component = page.createComponent()
            // reset loads the stored settings into the new form, which is why isModified must be
            // false right after.
            page.reset()
            // A count above one means the root holds at least one child rather than being an empty
            // shell; the page name is the failure message.
            assertTrue(component!!.all().count() > 1, page.getDisplayName())
            assertFalse(page.isModified(), page.getDisplayName())
            page.disposeUIResources()
        }
    }

    @Test
    fun `a change applied on the main page is what the settings then hold`() {
        val page = AppSettingsConfigurable()
        // reset runs before the lookup so the check box shows the stored value. The box is matched
        // by its localized label.
        val box = page.createComponent().also { page.reset() }.button(TellaVanBundle.message("giga.code.preferences.completions.auto.mode"))
        val before = AppSettingsState.getInstance().autoCompletions
        // Flipping whatever is stored keeps the test valid in either starting state, and makes the
        // form differ from the state.
        box.isSelected = !before
        assertTrue(page.isModified())
        page.apply()
        assertEquals(!before, AppSettingsState.getInstance().autoCompletions)
        // After apply the form and the stored state agree again.
        assertFalse(page.isModified())
    }

    @Test
    fun `an environment preset on the advanced page switches the config URL and distribution`() {
        val page = AdvancedSettingsConfigurable()
        // doClick fires the button's listeners synchronously, so the URL and distribution can be
        // checked on the next lines.
        page.createComponent().also { page.reset() }.button("ENT").doClick()
        assertEquals(PluginEnvironment.ENT.unifiedUrl, AppUrls.unifiedUrl)
        assertEquals(TellaVanDistribution.ENT, TellaVanProperties.getDistribution())
    }
}
