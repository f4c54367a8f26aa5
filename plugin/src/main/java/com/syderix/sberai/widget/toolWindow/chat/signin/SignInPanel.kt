/*
 * Shows a centred three-card sign-in screen (sign-in, waiting, checking) and picks the card from
 * the auth state held by AuthStateService. State pushes, callback errors and show/hide events are
 * each handled on the Swing thread through invokeLater. Before each state-driven card change, the
 * waiting card's text is refreshed for the current distribution. The sign-in and waiting cards
 * call back into the panel to open the sign-in URL in the browser or to copy it and show a
 * balloon.
 */
package com.syderix.sberai.widget.toolWindow.chat.signin

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.JBUI
import com.syderix.sberai.service.auth.AuthCallbackErrorListener
import com.syderix.sberai.service.auth.AuthState
import com.syderix.sberai.service.auth.AuthStateListener
import com.syderix.sberai.service.auth.AuthStateService
import com.syderix.sberai.service.auth.AuthTelemetry
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils

import java.awt.CardLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.Point

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Sign-in screen.
 *
 * Cards:
 *  - Sign-in card.
 *  - Waiting card (logo + instruction + Back + Copy link).
 *  - Checking card.
 *
 * Card switching is driven by [AuthStateListener].
 */
class SignInPanel(parentDisposable: Disposable) : JPanel() {

    /**
     * The card switching below casts this panel's layout to CardLayout, so its layout must stay a
     * CardLayout.
     */
    private val centerPanel: JPanel = JPanel(CardLayout()).apply {
        background = ChatUtils.COMPONENT_BACKGROUND_COLOR
    }
    private val signInCard = SignInCard { openSignInUrl() }
    /**
     * The key is computed once here and replaced later by refreshDistribution.
     */
    private val waitingCard = WaitingCard(waitingContentKey()) { copySignInUrl(it) }
    /**
     * Holds the last state passed to showState, so a repeated Unauthorized push does not pull the
     * user off a card they moved to, such as the waiting card.
     */
    private var lastState: AuthState? = null

    private val cards: CardLayout get() = centerPanel.layout as CardLayout

    init {
        layout = GridBagLayout()
        border = JBUI.Borders.empty(20)
        // A single cell with no fill keeps centerPanel at its preferred size and centred in the
        // free space.
        val cs = GridBagConstraints().apply {
            anchor = GridBagConstraints.CENTER
            fill = GridBagConstraints.NONE
            gridx = 1
            gridy = 1
            gridwidth = 1
            gridheight = 1
            insets = Insets(10, 10, 10, 10)
            weightx = 0.4
            weighty = 0.4
        }
        add(centerPanel, cs)

        centerPanel.add(signInCard, SIGN_IN_CARD)
        centerPanel.add(waitingCard, WAITING_CARD)
        centerPanel.add(CheckingCard(), CHECKING_CARD)
        // The sign-in card is first because it was added first.
        cards.first(centerPanel)

        AuthStateListener.subscribe(parentDisposable) {
            SwingUtilities.invokeLater { updateState() }
        }
        // A callback error forces the sign-in card whatever the current state is, and it leaves
        // lastState unchanged.
        AuthCallbackErrorListener.subscribe(parentDisposable) {
            SwingUtilities.invokeLater {
                signInCard.setSignInFailed(true)
                cards.show(centerPanel, SIGN_IN_CARD)
            }
        }

        onShowingChanged { showing ->
            // Pick up any distribution change that may have happened while we were
            // hidden before deciding which waiting-card copy to show.
            refreshDistribution()
            // Tells the service whether this panel is visible, keyed by the panel instance.
            service<AuthStateService>().setPanelVisible(this, showing)
            // force makes a panel that becomes visible again show the sign-in card, even when the
            // state is still Unauthorized.
            if (showing) showState(service<AuthStateService>().state, force = true)
        }
    }

    private fun updateState() {
        refreshDistribution()
        showState(service<AuthStateService>().state, force = false)
    }

    /**
     * Re-evaluate which waiting-card copy applies for the current distribution. Called both on every
     * auth state push and on panel show events.
     */
    private fun refreshDistribution() {
        waitingCard.setContentKey(waitingContentKey())
    }

    private fun waitingContentKey(): String =
        if (TellaVanProperties.getDistribution().isBank) "giga.code.signin.page.waiting.content.sudir"
        else "giga.code.signin.page.waiting.content"

    private fun showState(state: AuthState, force: Boolean) {
        when (state) {
            AuthState.Checking -> cards.show(centerPanel, CHECKING_CARD)
            is AuthState.Unauthorized -> {
                // For example, with Unauthorized followed by another Unauthorized push and force
                // false, no card is switched.
                if (force || (lastState !is AuthState.Unauthorized)) {
                    cards.show(centerPanel, SIGN_IN_CARD)
                }
            }
            // These states keep the current card, but lastState is still recorded, so a later
            // Unauthorized does switch.
            AuthState.Authorized, AuthState.Unknown -> Unit
        }
        lastState = state
    }

    internal fun openSignInUrl() {
        // With no URL available, nothing happens: no telemetry event and no browser.
        service<AuthStateService>().signInUrl()?.let {
            AuthTelemetry.loginStarted("panel")
            BrowserUtil.browse(it)
        }
    }

    internal fun copySignInUrl(anchor: JComponent) {
        // The click is counted before the URL is checked, so failed copies are counted too.
        AuthTelemetry.copyLinkClicked()
        val url = service<AuthStateService>().signInUrl()
        if (url != null) {
            ChatUtils.copyToClipboard(url)
            showToast(anchor, TellaVanBundle.message("giga.code.signin.page.waiting.copyLink.success"))
        } else {
            showToast(anchor, TellaVanBundle.message("giga.code.signin.page.waiting.copyLink.failure"))
        }
    }

    private fun showToast(anchor: JComponent, text: String) {
        // The balloon points down at the top centre of the anchor. It fades after TOAST_FADEOUT_MS
        // or closes on a click or key press outside it.
        JBPopupFactory.getInstance()
            .createHtmlTextBalloonBuilder(text, MessageType.INFO, null)
            .setFadeoutTime(TOAST_FADEOUT_MS)
            .setHideOnClickOutside(true)
            .setHideOnKeyOutside(true)
            .createBalloon()
            .show(
                RelativePoint(anchor, Point(anchor.width / 2, 0)),
                Balloon.Position.above,
            )
    }

    companion object {
        /**
         * These names must match those used in add and show, or the CardLayout calls do nothing.
         */
        private const val SIGN_IN_CARD = "signIn"
        private const val WAITING_CARD = "waiting"
        private const val CHECKING_CARD = "checking"
        private const val TOAST_FADEOUT_MS = 3_000L
    }
}
