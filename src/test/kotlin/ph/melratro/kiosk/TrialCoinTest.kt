/*
 * Drives the INSERT COIN button of KioskActivity while no vendo is paired and checks how it
 * follows the trial. During the trial a tap grants one minute, shows the time pill and hides the
 * button's panel. After the trial the tap is refused with a toast, no time is granted, and the
 * status line asks for a license.
 */
package ph.melratro.kiosk

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TrialCoinTest {
    @Test
    fun insertCoinWhileUnpairedAddsOneMinute() {
        val kiosk = launchKiosk().get()
        val screen = kiosk.window.decorView
        screen.byText("₱  INSERT COIN").performClick()
        idle()
        // Passing the texts as the assertion message shows every visible text when the pill is
        // missing.
        assertTrue(screen.texts().toString(), "⏱ 1:00" in screen.texts())
        screen.byText("Apps are unlocked · Free trial: 14 days left.")
        // The button's parent is what gets hidden, not the button itself.
        assertEquals(View.GONE, screen.byText("₱  INSERT COIN").let { (it.parent as View).visibility })
    }

    @Test
    fun insertCoinIsRefusedOnceTheTrialHasEnded() {
        // This runs before launch, so the kiosk reads an ended trial when it starts.
        trialStartedDaysAgo(15.0)
        val kiosk = launchKiosk().get()
        kiosk.window.decorView.byText("₱  INSERT COIN").performClick()
        idle()
        assertEquals("The phone trial has ended. Open admin to activate a phone license.", ShadowToast.getTextOfLatestToast())
        // Zero from timeUntil means no time was added.
        assertEquals(0L, Prefs.timeUntil(app))
        assertTrue("Phone license required — open admin to activate" in kiosk.window.decorView.texts())
    }
}
