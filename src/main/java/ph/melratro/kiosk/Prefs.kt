/*
 * Keeps the kiosk's settings, pairing credentials, portal session snapshot and license data in one
 * private SharedPreferences file, with a getter and setter for each value. Every getter supplies a
 * default (empty string, 0, false, or a set default), so callers never receive null. Pairing and
 * the portal session are written or removed together in single edits so they change as a group.
 * Writes go through apply(), so later reads in the same process see the new value at once while
 * the disk write finishes in the background. trustedNowMillis keeps a clock that does not move
 * backwards, and trialStart is anchored to it.
 */
package ph.melratro.kiosk

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val FILE = "melratro_kiosk"
    /**
     * Each accessor fetches the preferences by file name, so no Context or SharedPreferences
     * instance is held by this object.
     */
    private fun sp(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private const val KEY_APPS = "apps"
    private const val KEY_VENDO = "vendo_url"
    private const val KEY_BOX = "box"
    private const val KEY_PHONEID = "phone_id"
    private const val KEY_PHONESECRET = "phone_secret"
    private const val KEY_ADMIN = "admin_pin"
    private const val KEY_AUTOUPD = "auto_update"
    private const val KEY_LASTCHK = "last_update_check"
    private const val KEY_LASTUPD = "last_update_result"
    private const val KEY_TIMEUNTIL = "time_until"
    private const val KEY_PORTAL_KNOWN = "portal_known"
    private const val KEY_PORTAL_STATE = "portal_state"
    private const val KEY_PORTAL_REMAINING = "portal_remaining"
    private const val KEY_PORTAL_ERROR = "portal_error"
    private const val KEY_PHONE_ERROR = "phone_error"
    private const val KEY_AD_URI = "ad_video_uri"
    private const val KEY_TIMER_OPACITY = "timer_opacity"
    private const val KEY_SCREEN_TIMEOUT = "screen_timeout_secs"
    private const val KEY_PORTAL_COOKIE = "portal_cookie"
    private const val KEY_LICENSE_TOKEN = "license_token"
    private const val KEY_LICENSE_ERROR = "license_error"
    private const val KEY_TRIAL_START = "trial_start"
    private const val KEY_TRUSTED_NOW = "trusted_now"

    /**
     * Copies the stored set into a new HashSet, so callers can change the result without touching
     * the set SharedPreferences holds; setApps copies on the way in as well.
     */
    fun apps(c: Context): Set<String> = HashSet(sp(c).getStringSet(KEY_APPS, emptySet()) ?: emptySet())
    fun setApps(c: Context, pkgs: Set<String>) { sp(c).edit().putStringSet(KEY_APPS, HashSet(pkgs)).apply() }

    fun vendoUrl(c: Context): String = sp(c).getString(KEY_VENDO, "") ?: ""
    fun box(c: Context): String = sp(c).getString(KEY_BOX, "") ?: ""
    fun setVendo(c: Context, url: String, box: String) {
        sp(c).edit().putString(KEY_VENDO, url).putString(KEY_BOX, box).apply()
    }

    /** Phone pairing credentials. */
    fun phoneId(c: Context): String = sp(c).getString(KEY_PHONEID, "") ?: ""
    fun phoneSecret(c: Context): String = sp(c).getString(KEY_PHONESECRET, "") ?: ""
    /**
     * Pairing is judged by the phone id alone; the secret is not checked.
     */
    fun isPaired(c: Context): Boolean = phoneId(c).isNotEmpty()
    /**
     * Besides storing the credentials, this zeroes timeUntil, marks the portal session unknown and
     * drops both error strings in the same edit, so nothing from an earlier pairing is read as
     * current.
     */
    fun setPaired(c: Context, url: String, id: String, secret: String, box: String) {
        sp(c).edit()
            .putString(KEY_VENDO, url).putString(KEY_PHONEID, id).putString(KEY_PHONESECRET, secret)
            .putString(KEY_BOX, box)
            .putLong(KEY_TIMEUNTIL, 0L)
            .putBoolean(KEY_PORTAL_KNOWN, false).putString(KEY_PORTAL_STATE, "").putInt(KEY_PORTAL_REMAINING, 0)
            .remove(KEY_PORTAL_ERROR).remove(KEY_PHONE_ERROR)
            .apply()
    }
    /**
     * Removes keys rather than writing empty values, so the getters fall back to their defaults;
     * only the pairing and portal session keys are affected.
     */
    fun clearPairing(c: Context) {
        sp(c).edit()
            .remove(KEY_VENDO).remove(KEY_PHONEID).remove(KEY_PHONESECRET).remove(KEY_BOX).remove(KEY_TIMEUNTIL)
            .remove(KEY_PORTAL_KNOWN).remove(KEY_PORTAL_STATE).remove(KEY_PORTAL_REMAINING).remove(KEY_PORTAL_ERROR)
            .remove(KEY_PHONE_ERROR)
            .apply()
    }

    /**
     * Reads "0000" when no PIN has been stored.
     */
    fun adminPin(c: Context): String = sp(c).getString(KEY_ADMIN, "0000") ?: "0000"
    fun setAdminPin(c: Context, pin: String) { sp(c).edit().putString(KEY_ADMIN, pin).apply() }

    /**
     * Auto-update reads as on until it is explicitly turned off.
     */
    fun autoUpdate(c: Context): Boolean = sp(c).getBoolean(KEY_AUTOUPD, true)
    fun setAutoUpdate(c: Context, on: Boolean) { sp(c).edit().putBoolean(KEY_AUTOUPD, on).apply() }

    fun lastUpdateCheck(c: Context): Long = sp(c).getLong(KEY_LASTCHK, 0L)
    fun setLastUpdateCheck(c: Context, t: Long) { sp(c).edit().putLong(KEY_LASTCHK, t).apply() }

    fun lastUpdateResult(c: Context): String = sp(c).getString(KEY_LASTUPD, "") ?: ""
    /**
     * Messages are cut to their first 300 characters before storing.
     */
    fun setLastUpdateResult(c: Context, msg: String) { sp(c).edit().putString(KEY_LASTUPD, msg.take(300)).apply() }

    fun timeUntil(c: Context): Long = sp(c).getLong(KEY_TIMEUNTIL, 0L)
    fun setTimeUntil(c: Context, t: Long) { sp(c).edit().putLong(KEY_TIMEUNTIL, t).apply() }
    fun portalKnown(c: Context): Boolean = sp(c).getBoolean(KEY_PORTAL_KNOWN, false)
    fun portalState(c: Context): String = sp(c).getString(KEY_PORTAL_STATE, "") ?: ""
    fun portalRemaining(c: Context): Int = sp(c).getInt(KEY_PORTAL_REMAINING, 0)
    /**
     * Marks the session as known, stores the state and clamps remaining at zero (a remaining of -5
     * is stored as 0). It also removes the portal error, so a successful session update hides the
     * previous error.
     */
    fun setPortalSession(c: Context, state: String, remaining: Int) {
        sp(c).edit()
            .putBoolean(KEY_PORTAL_KNOWN, true).putString(KEY_PORTAL_STATE, state).putInt(KEY_PORTAL_REMAINING, remaining.coerceAtLeast(0))
            .remove(KEY_PORTAL_ERROR)
            .apply()
    }
    // Last portal error.
    fun portalError(c: Context): String = sp(c).getString(KEY_PORTAL_ERROR, "") ?: ""
    fun setPortalError(c: Context, error: String) {
        sp(c).edit().putString(KEY_PORTAL_ERROR, error).apply()
    }
    // Last phone-pairing error.
    fun phoneError(c: Context): String = sp(c).getString(KEY_PHONE_ERROR, "") ?: ""
    /**
     * Errors are cut to their first 120 characters before storing.
     */
    fun setPhoneError(c: Context, error: String) { sp(c).edit().putString(KEY_PHONE_ERROR, error.take(120)).apply() }

    // Ad video URI; empty when unset.
    fun adVideoUri(c: Context): String = sp(c).getString(KEY_AD_URI, "") ?: ""
    fun setAdVideoUri(c: Context, uri: String) { sp(c).edit().putString(KEY_AD_URI, uri).apply() }
    fun clearAdVideoUri(c: Context) { sp(c).edit().remove(KEY_AD_URI).apply() }

    // Countdown overlay opacity, percent (clamped to 20..80).
    fun timerOpacity(c: Context): Int = sp(c).getInt(KEY_TIMER_OPACITY, TimeOverlay.DEFAULT_OPACITY).coerceIn(TimeOverlay.MIN_OPACITY, TimeOverlay.MAX_OPACITY)
    /**
     * Clamps before storing as well as on read; setTimerOpacity(c, 10) stores 20, and 95 stores
     * 80.
     */
    fun setTimerOpacity(c: Context, pct: Int) { sp(c).edit().putInt(KEY_TIMER_OPACITY, pct.coerceIn(TimeOverlay.MIN_OPACITY, TimeOverlay.MAX_OPACITY)).apply() }

    // Idle screen timeout, seconds.
    fun screenTimeout(c: Context): Int = sp(c).getInt(KEY_SCREEN_TIMEOUT, Lockdown.DEFAULT_SCREEN_TIMEOUT)
    /**
     * Negative values are stored as 0. TimeOverlay treats a value of 0 or less as a disabled
     * timeout.
     */
    fun setScreenTimeout(c: Context, secs: Int) { sp(c).edit().putInt(KEY_SCREEN_TIMEOUT, secs.coerceAtLeast(0)).apply() }

    // Captive portal session cookie.
    fun portalCookie(c: Context): String = sp(c).getString(KEY_PORTAL_COOKIE, "") ?: ""
    fun setPortalCookie(c: Context, cookie: String) { sp(c).edit().putString(KEY_PORTAL_COOKIE, cookie).apply() }

    // License token and the last license error.
    fun licenseToken(c: Context): String = sp(c).getString(KEY_LICENSE_TOKEN, "") ?: ""
    fun setLicenseToken(c: Context, token: String) { sp(c).edit().putString(KEY_LICENSE_TOKEN, token).apply() }
    fun clearLicenseToken(c: Context) { sp(c).edit().remove(KEY_LICENSE_TOKEN).apply() }
    /** Trial start, anchored to the trusted time on the first call. */
    fun trialStart(c: Context): Long {
        val sp = sp(c)
        val stored = sp.getLong(KEY_TRIAL_START, 0L)
        // A stored value of 0 counts as unset, so the next call stores a new start.
        if (stored > 0L) return stored
        return trustedNowMillis(c).also { sp.edit().putLong(KEY_TRIAL_START, it).apply() }
    }
    /** Current time that never goes back behind the last stored value. */
    fun trustedNowMillis(c: Context): Long {
        val sp = sp(c)
        val wall = System.currentTimeMillis()
        val last = sp.getLong(KEY_TRUSTED_NOW, 0L)
        // If the wall clock is set back, the stored value wins. With last = 1_000_000 and wall =
        // 400_000, the method returns 1_000_000.
        val now = maxOf(wall, last)
        // Writes only when the minute number (millis / 60_000) increases. With last = 120_000
        // (minute 2), a now of 179_999 is not stored, but 180_000 (minute 3) is. The stored floor
        // can therefore lag the returned value by up to just under a minute.
        if (last == 0L || now / 60_000 > last / 60_000) // persist at most once per minute
            sp.edit().putLong(KEY_TRUSTED_NOW, now).apply()
        return now
    }
    fun licenseError(c: Context): String = sp(c).getString(KEY_LICENSE_ERROR, "") ?: ""
    fun setLicenseError(c: Context, error: String) { sp(c).edit().putString(KEY_LICENSE_ERROR, error).apply() }
}
