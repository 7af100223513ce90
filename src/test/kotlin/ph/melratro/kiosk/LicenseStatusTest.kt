/*
 * Checks KioskLicense.status against the trial start that Prefs keeps: the 14-day countdown, the
 * end of the trial, and a saved token that fails verification. Each test reads the status from the
 * Robolectric application, so trialStartedDaysAgo has to run before status whenever a start date
 * matters.
 */
package ph.melratro.kiosk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseStatusTest {
    @Test
    fun trialCountsWholeDaysUp() {
        // A fresh app reports active and unlicensed, with all 14 days left.
        assertEquals(KioskLicense.Status(true, false, 14, "Free trial: 14 days left."), KioskLicense.status(app))
        // With 13.5 days gone, 0.5 day remains, which counts up to 1, so part of a day shows as a
        // whole day.
        trialStartedDaysAgo(13.5)
        assertEquals("Free trial: 1 day left.", KioskLicense.status(app).message)
    }

    @Test
    fun endedTrialStopsTheKiosk() {
        // Only 0.01 day past 14 is enough to end the trial.
        trialStartedDaysAgo(14.01)
        val status = KioskLicense.status(app)
        assertFalse(status.active)
        assertEquals("The 14-day trial has ended. Activate a phone license to continue.", status.message)
    }

    @Test
    fun malformedSavedTokenIsClearedAndItsErrorKept() {
        Prefs.setLicenseToken(app, "not-a-token")
        val status = KioskLicense.status(app)
        assertTrue(status.active)
        assertFalse(status.licensed)
        // The bad token is erased from Prefs, the trial stays active, and the verification message
        // is kept for display.
        assertEquals("", Prefs.licenseToken(app))
        assertEquals("The saved phone license could not be verified: the signed token is malformed", Prefs.licenseError(app))
    }
}
