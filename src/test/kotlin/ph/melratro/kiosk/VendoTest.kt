/*
 * Pairs the app with a vendo box process, then drives the kiosk through coin, pause, resume and
 * heartbeat traffic. Each test starts a Vendo on a port of its own, pairs through VendoClient,
 * then launches the kiosk. The box is steered with text commands, and its printed lines are
 * awaited to confirm what it received. Vendo.use closes the process at the end; the unreachable
 * test closes it before launch so the connection is refused.
 */
package ph.melratro.kiosk

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VendoTest {
    /** Buys time for [pesos] through VendoClient's coin window, as the coin panel does. */
    private fun credit(vendo: Vendo, pesos: Int) {
        // The callbacks answer from background work, so waitFor runs the looper until each flag
        // flips.
        var open = false
        VendoClient.openCoin(app) { ok, _, _ -> open = ok }
        waitFor("coin window") { open }
        // The coin is sent only after the window is open, and its acceptance line is awaited
        // before closing, so closeCoin settles a credited coin.
        vendo.command("coin $pesos"); vendo.await("Coin P$pesos accepted")
        var closed = false
        VendoClient.closeCoin(app) { _, _ -> closed = true }
        waitFor("credit") { closed }
    }

    /**
     * The tap goes to the advert text's parent, not the text.
     */
    private fun View.tapAdvert() = (byText("Tap the screen to start").parent as View).performClick()

    @Test
    fun coinPanelFollowsTheVendoAndBoughtTimeReachesThePill(): Unit = Vendo().use { vendo ->
        pairWith(vendo)
        val screen = launchKiosk().get().window.decorView
        screen.tapAdvert()
        screen.byText("₱  INSERT COIN").performClick()
        waitFor("coin panel") { screen.byText("Insert your coins now").isShown }
        assertTrue("Waiting for coins…" in screen.texts())
        vendo.command("coin 5"); vendo.await("Coin P5 accepted")
        // Lets one second of delayed main-looper work run, so the panel can pick up the coin.
        advance(1)
        waitFor("the coin in the panel") { "₱5" in screen.texts() }
        val texts = screen.texts()
        assertTrue(texts.toString(), "1h" in texts)  // YOU GET: ₱5 buys 60 minutes
        screen.byText("Done").performClick()
        vendo.await("closed by the phone: P5 for 60 minutes")
        // The pill may have counted a few seconds down before it is read, so 59:5x is accepted as
        // well.
        waitFor("the hour on the time pill") { screen.texts().any { it.matches(Regex("⏱ (1:00:00|59:5\\d)")) } }
    }

    @Test
    fun pausedSessionAsksToResume(): Unit = Vendo().use { vendo ->
        pairWith(vendo)
        // A ₱1 credit gives a session to pause, and the pause is sent only once the kiosk sees it
        // active.
        credit(vendo, 1)
        val screen = launchKiosk().get().window.decorView
        waitFor("active session") { Prefs.portalState(app) == "active" }
        vendo.command("pause"); vendo.await("Paused")
        advance(4)
        waitFor("paused status") { "Connection paused — resume to use the apps" in screen.texts() }
        // The paused pill is expected at 10:00, or a few seconds less.
        assertTrue(screen.texts().any { it.matches(Regex("⏸ (10:00|9:5\\d)")) })
    }

    @Test
    fun unreachableVendoIsShown() {
        // The vendo is closed before launch, so the kiosk's calls find no listener and the error
        // text contains refused.
        Vendo().use { vendo -> pairWith(vendo) }
        val screen = launchKiosk().get().window.decorView
        waitFor("portal error") { Prefs.portalError(app).isNotEmpty() }
        val status = screen.texts().first { it.startsWith("Could not reach the vendo: ") }
        assertTrue(status, status.contains("refused"))
    }

    @Test
    fun resumeMakesThePausedSessionActiveAgain(): Unit = Vendo().use { vendo ->
        pairWith(vendo)
        credit(vendo, 1)
        // Here the pause comes before launch, so the kiosk finds a paused session when it starts.
        vendo.command("pause"); vendo.await("Paused")
        val screen = launchKiosk().get().window.decorView
        waitFor("resume button") { "Resume connection" in screen.texts() }
        screen.byText("Resume connection").performClick()
        waitFor("active session") { Prefs.portalState(app) == "active" }
        assertEquals("Connection resumed.", ShadowToast.getTextOfLatestToast())
        // Confirms that the box itself received the resume for the phone's id.
        vendo.await("Resumed ph-")
    }

    @Test
    fun heartbeatsReportTheScreen(): Unit = Vendo().use { vendo ->
        pairWith(vendo)
        launchKiosk()
        vendo.await("Heartbeat from ph-\\w+: screen on")
        // Only lines printed after this point count, so the earlier screen-on heartbeat cannot
        // satisfy the next await.
        val from = vendo.lines.size
        // The kiosk has to pick up this broadcast and report screen off in a later heartbeat.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        vendo.await("Heartbeat from ph-\\w+: screen off", from)
    }
}
