/*
 * Exercises the admin screen against the update and licence servers that Servers.start runs once
 * for the whole test run. The activation test fills in the licence form, then waits for the
 * server's refusal to appear on screen and be saved. The update tests host APK files in
 * Servers.updates and check which names count as newer, using a faked archive for the install. The
 * last test checks when resuming the kiosk runs an update check. hostNothing empties the hosted
 * folder after every test, so hosted files never carry over between tests.
 */
package ph.melratro.kiosk

import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.View
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateLicenseTest {
    @After
    fun hostNothing() { Servers.updates.listFiles()?.forEach { it.delete() } }

    @Test
    fun activationReachesTheLicenceServerAndShowsItsRefusal() {
        // Sets a fixed Android ID before launch, so the kiosk reads the same value on every run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1e0c0ffee12345")
        val screen = openAdmin(launchKiosk().get())!!.window.decorView
        // This message appears without any wait, so it is asserted straight after the click.
        screen.byText("Check license now").performClick()
        assertTrue("Activate a phone license first." in screen.texts())
        for ((hint, value) in listOf("License code" to "MK-1", "E-mail" to "owner@example.com",
                "Password" to "secret", "Authenticator code" to "123456")) screen.byHint(hint).text = value
        screen.byText("Activate").performClick()
        val refusal = "License refused: this stand-in license server issues no licenses."
        // Activation answers from a background thread, so the main looper runs until the refusal
        // text shows.
        waitFor("the refusal") { refusal in screen.texts() }
        assertEquals(refusal, Prefs.licenseError(app))
    }

    /** The admin screen's texts after its Check now with [hosted] on the update stand-in. */
    private fun checkNow(screen: View, hosted: String?): List<String> {
        // Clearing the folder first means only [hosted] is served, and null leaves the folder
        // empty.
        hostNothing()
        // The 512 bytes are only filler; what changes between calls is the file name.
        hosted?.let { File(Servers.updates, it).writeBytes(ByteArray(512) { i -> i.toByte() }) }
        screen.byText("Check for updates now").performClick()
        // The status reads Checking… until the answer arrives, so its disappearance marks the end
        // of the check.
        waitFor("the update answer") { "Checking…" !in screen.texts() }
        return screen.texts()
    }

    @Test
    fun checkNowInstallsANewerVersionOnly() {
        val kiosk = launchKiosk()
        // Resuming the kiosk already runs a check, and waiting for its result keeps it from
        // overlapping the checks below.
        waitFor("the check on resume") { Prefs.lastUpdateResult(app).isNotEmpty() }
        val screen = openAdmin(kiosk.get())!!.window.decorView
        assertTrue("No kiosk app is hosted on the server yet." in checkNow(screen, null))
        assertTrue("Up to date — version 0.9.5." in checkNow(screen, "MelraTro-Kiosk-0.9.5.apk"))
        assertEquals("Up to date — version 0.9.5.", Prefs.lastUpdateResult(app))
        // The archive info for the cache path where the download is saved is registered by hand
        // with the higher version 0.9.6, so the installer step has a package to read.
        shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, "kiosk-update.apk").path,
            PackageInfo().apply { packageName = app.packageName; versionName = "0.9.6"; longVersionCode = 15 })
        assertTrue("Installing version 0.9.6" in checkNow(screen, "MelraTro-Kiosk-0.9.6.apk"))
        // A session exists only if the downloaded file was handed to the package installer.
        assertTrue(app.packageManager.packageInstaller.allSessions.isNotEmpty())
    }

    @Test
    fun checkOnResumeFollowsTheSwitchAndSixHourSpacing() {
        val kiosk = launchKiosk()
        // The launch already ran one check, so its time is the baseline.
        val firstCheck = Prefs.lastUpdateCheck(app)
        assertTrue(firstCheck > 0)
        val screen = openAdmin(kiosk.get())!!.window.decorView
        // This turns auto update off; 7 hours later, beyond the 6-hour spacing, a resume must
        // still not check.
        screen.byText("Update automatically").performClick()
        assertFalse(Prefs.autoUpdate(app))
        android.os.SystemClock.setCurrentTimeMillis(firstCheck + 7 * 3600_000L)
        kiosk.pause().resume()
        assertEquals(firstCheck, Prefs.lastUpdateCheck(app))
        // Switching it back on makes the next resume check at once, since more than 6 hours have
        // passed.
        screen.byText("Update automatically").performClick()
        kiosk.pause().resume()
        val secondCheck = Prefs.lastUpdateCheck(app)
        assertTrue(secondCheck > firstCheck)
        // Only 5 hours after that check, inside the spacing, a resume leaves the time unchanged.
        android.os.SystemClock.setCurrentTimeMillis(secondCheck + 5 * 3600_000L)
        kiosk.pause().resume()
        assertEquals(secondCheck, Prefs.lastUpdateCheck(app))
    }
}
