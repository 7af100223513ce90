package ph.melratro.kiosk

import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    @Test
    fun titleLongPressAsksForThePin() {
        val kiosk = launchKiosk().get()
        assertNull(openAdmin(kiosk, "1111"))
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        assertTrue(openAdmin(kiosk) is AdminActivity)
    }

    @Test
    fun chosenAppsReachTheGridAndTheLockTask() {
        installApp("com.example.maps", "Maps")
        installApp("com.android.settings", "Settings")
        makeDeviceOwner()
        val kiosk = launchKiosk()
        val screen = openAdmin(kiosk.get())!!.window.decorView
        val boxes = views(screen).filterIsInstance<CheckBox>().map { it.text.toString() }
        assertEquals(listOf("Maps"), boxes)
        screen.byText("Maps").performClick()
        assertEquals(setOf("com.example.maps"), Prefs.apps(app))
        assertTrue("com.example.maps" in dpm.getLockTaskPackages(admin))
        kiosk.pause().resume()
        assertTrue("Maps" in kiosk.get().window.decorView.texts())
    }

    @Test
    fun pairsWithTheVendoAndUnpairs(): Unit = Vendo().use { vendo ->
        val screen = openAdmin(launchKiosk().get())!!.window.decorView
        screen.byHint("Vendo address").text = vendo.url
        screen.byHint("Pairing code shown on the vendo").text = "0000000"
        screen.byText("Pair").performClick()
        waitFor("refusal") { "Could not pair: wrong pairing code" in screen.texts() }
        screen.byHint("Pairing code shown on the vendo").text = vendo.code
        screen.byText("Pair").performClick()
        waitFor("pairing") { "Paired with Vendo-1 at ${vendo.url}" in screen.texts() }
        assertTrue(Prefs.isPaired(app))
        assertFalse(screen.byText("Pair").isEnabled)
        screen.byText("Unpair").performClick()
        assertFalse(Prefs.isPaired(app))
        assertTrue("Not paired." in screen.texts())
    }

    @Test
    fun emptyPinIsRefused() {
        val screen = openAdmin(launchKiosk().get())!!.window.decorView
        screen.byText("Save PIN").performClick()
        assertTrue("The PIN cannot be empty." in screen.texts())
        assertEquals("0000", Prefs.adminPin(app))
        screen.byHint("New PIN").text = "2468"
        screen.byText("Save PIN").performClick()
        assertEquals("2468", Prefs.adminPin(app))
    }

    @Test
    fun advertVideoIsChosenOrTheBuiltInOne() {
        val adminScreen = openAdmin(launchKiosk().get())!!
        val screen = adminScreen.window.decorView
        screen.byText("Choose video").performClick()
        val picker = shadowOf(adminScreen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals("video/*", picker.intent.type)
        shadowOf(adminScreen).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://media/video/7")))
        idle()
        assertEquals("content://media/video/7", Prefs.adVideoUri(app))
        screen.byText("Built-in ad").performClick()
        assertEquals("", Prefs.adVideoUri(app))
        assertTrue("Built-in advert" in screen.texts())
    }

    @Test
    fun countdownOpacityIsSavedAndApplied() {
        val adminScreen = openAdmin(launchKiosk().get())!!
        val screen = adminScreen.window.decorView
        screen.byText("Allow the countdown over other apps").performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(adminScreen).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        TimeOverlay.show(app, "⏱ 1:00")
        views(screen).filterIsInstance<SeekBar>().single().progress = TimeOverlay.MAX_OPACITY - TimeOverlay.MIN_OPACITY
        assertEquals(TimeOverlay.MAX_OPACITY, Prefs.timerOpacity(app))
        assertTrue("Opacity: 80%" in screen.texts())
        idle()
        val pill = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.last()
        assertEquals(0.8f, (pill.layoutParams as WindowManager.LayoutParams).alpha)
        TimeOverlay.hide(app)
    }

    @Test
    fun screenTimeoutPresetIsSavedAndAppliedOnADeviceOwner() {
        val screen = openAdmin(launchKiosk().get())!!.window.decorView
        screen.byText("5 minutes").performClick()
        assertEquals(300, Prefs.screenTimeout(app))
        assertTrue("Saved, but the phone did not take it: this app is not the device owner." in screen.texts())
        makeDeviceOwner()
        screen.byText("Never").performClick()
        assertEquals(0, Prefs.screenTimeout(app))
        assertTrue("Screen timeout: Never." in screen.texts())
    }

    @Test
    fun liftingTheLockdownLeavesLockTask() {
        makeDeviceOwner()
        val am = app.getSystemService(ActivityManager::class.java)!!
        val kiosk = launchKiosk().get()
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
        val screen = openAdmin(kiosk)!!.window.decorView
        screen.byText("Lift the lockdown").performClick()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        assertTrue("Lockdown lifted." in screen.texts())
    }
}
