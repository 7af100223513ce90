package ph.melratro.kiosk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KioskHomeTest {
    @Test
    fun homeScreenShowsTitleStatusCoinCardAndAppsHint() {
        val kiosk = launchKiosk().get()
        val screen = kiosk.window.decorView
        val texts = screen.texts()
        assertTrue(texts.toString(), "MelraTro Kiosk" in texts)
        assertTrue("No time — insert a coin to use the apps" in texts)
        assertTrue("₱  INSERT COIN" in texts)
        assertTrue(texts.any { it.startsWith("No apps yet.") })
        assertTrue(views(screen).any { it is DotsBackgroundView })
    }
}
