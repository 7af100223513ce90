package ph.melratro.kiosk

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.IntentFilter
import android.os.UserManager
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.VideoView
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class KioskFlowTest {
    private val maps = "com.example.maps"

    private fun chooseMaps() {
        installApp(maps, "Maps")
        Prefs.setApps(app, setOf(maps))
    }

    private fun View.insertCoin() = byText("₱  INSERT COIN").performClick()

    @Test
    fun advertShowsWhenIdleFallsBackToTheBuiltInOneAndATapHidesIt() {
        Prefs.setAdVideoUri(app, "content://gone/video")
        val screen = launchKiosk().get().window.decorView
        val video = views(screen).filterIsInstance<VideoView>().single()
        val advert = video.parent as View
        assertEquals(View.VISIBLE, advert.visibility)
        assertEquals("content://gone/video", shadowOf(video).videoURIString)
        shadowOf(video).onErrorListener.onError(null, 1, 0)
        assertEquals("", Prefs.adVideoUri(app))
        assertEquals("android.resource://ph.melratro.kiosk/${R.raw.melratro_ad}", shadowOf(video).videoURIString)
        advert.performClick()
        advance(1)
        assertEquals(View.GONE, advert.visibility)
        advance(10)
        assertEquals(View.VISIBLE, advert.visibility)
    }

    @Test
    fun doubleTapOnThePillShowsTheInsertCoinChip() {
        val screen = launchKiosk().get().window.decorView
        screen.insertCoin()
        val paidUntil = Prefs.timeUntil(app)
        val pill = screen.byText("⏱ 1:00")
        val chip = screen.byText("₱  Insert coin")
        pill.performClick()
        pill.performClick()
        idle()
        assertEquals(View.VISIBLE, chip.visibility)
        chip.performClick()
        assertEquals(paidUntil + 60_000, Prefs.timeUntil(app))
    }

    @Test
    fun renterAppLaunchesOnlyWhilePaidTimeRuns() {
        chooseMaps()
        val kiosk = launchKiosk().get()
        val screen = kiosk.window.decorView
        shadowOf(kiosk).clearNextStartedActivities()
        (screen.byText("Maps").parent as View).performClick()
        assertEquals("Insert a coin to use the apps.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(kiosk).nextStartedActivity)
        screen.insertCoin()
        (screen.byText("Maps").parent as View).performClick()
        assertEquals(maps, shadowOf(kiosk).nextStartedActivity.component?.packageName)
    }

    @Test
    fun renterAppsAreSuspendedWhileNoPaidTimeRuns() {
        chooseMaps()
        makeDeviceOwner()
        val kiosk = launchKiosk().get()
        assertTrue(dpm.isPackageSuspended(admin, maps))
        kiosk.window.decorView.insertCoin()
        assertFalse(dpm.isPackageSuspended(admin, maps))
        shadowOf(kiosk).clearNextStartedActivities()
        advance(61)
        assertTrue(dpm.isPackageSuspended(admin, maps))
        assertEquals(ComponentName(app, KioskActivity::class.java), shadowOf(kiosk).nextStartedActivity.component)
    }

    @Test
    fun deviceOwnerLocksThePhoneToTheKioskAndRestoresLockTask() {
        chooseMaps()
        makeDeviceOwner()
        launchKiosk()
        assertEquals(setOf(maps, app.packageName), dpm.getLockTaskPackages(admin).toSet())
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_NONE, dpm.getLockTaskFeatures(admin))
        val homes = ArrayList<ComponentName>()
        shadowOf(app.packageManager).getPersistentPreferredActivities(ArrayList<IntentFilter>(), homes, app.packageName)
        assertEquals(listOf(ComponentName(app, KioskActivity::class.java)), homes)
        assertTrue(app.getSystemService(UserManager::class.java)!!.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        val am = app.getSystemService(ActivityManager::class.java)!!
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE)
        advance(2)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
    }

    @Test
    fun countdownFloatsOverOtherAppsWhileTimeRuns() {
        ShadowSettings.setCanDrawOverlays(true)
        val kiosk = launchKiosk()
        val screen = kiosk.get().window.decorView
        screen.insertCoin()
        kiosk.pause()
        idle()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        val pill = windows.views.filterIsInstance<TextView>().single()
        assertEquals(screen.texts().single { it.startsWith("⏱") }, pill.text.toString())
        assertEquals(0.55f, (pill.layoutParams as WindowManager.LayoutParams).alpha)
        kiosk.resume()
        idle()
        assertTrue(windows.views.none { it is TextView })
    }
}
