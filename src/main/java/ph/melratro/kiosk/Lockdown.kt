package ph.melratro.kiosk

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

object Lockdown {
    private var cached: Set<String>? = null

    /** Settings and system packages that are always blocked, including OEM variants. */
    private val ALWAYS_BLOCKED = setOf(
        "com.android.settings",
        "com.android.systemui",
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
        "com.samsung.android.settings",
        "com.miui.securitycenter",
        "com.miui.securitymanager",
        "com.coloros.safecenter",
        "com.oplus.safecenter",
        "com.coloros.settings",
        "com.oplus.settings",
        "com.vivo.permissionmanager",
        "com.iqoo.secure",
        "com.huawei.systemmanager",
    )

    /** Installed settings apps that must never be reachable from the kiosk lock task. */
    fun settingsPackages(c: Context): Set<String> {
        // Computed once per process, so settings apps installed later are not picked up until
        // restart.
        cached?.let { return it }
        val pm = c.packageManager
        val found = HashSet<String>(ALWAYS_BLOCKED)
        for (action in listOf(
            Settings.ACTION_SETTINGS,
            Settings.ACTION_WIFI_SETTINGS,
            Settings.ACTION_WIRELESS_SETTINGS,
            Settings.ACTION_APPLICATION_SETTINGS,
            Settings.ACTION_SECURITY_SETTINGS,
        )) {
            try {
                // A failing query only skips that action; ALWAYS_BLOCKED and the other actions'
                // results are still kept.
                for (ri in pm.queryIntentActivities(Intent(action), PackageManager.MATCH_DEFAULT_ONLY)) {
                    found += ri.activityInfo.packageName
                }
            } catch (_: Exception) {}
        }
        // This app is removed even if it resolves a settings action, so it is never reported as
        // blocked.
        found -= c.packageName
        cached = found
        return found
    }

    fun isBlocked(c: Context, pkg: String): Boolean = pkg in settingsPackages(c)

    /** Renter apps, excluding this app and any blocked package. */
    fun renterApps(c: Context): Set<String> =
        Prefs.apps(c)
            .filter { it != c.packageName && !isBlocked(c, it) }
            .toSet()

    /** (Re)apply kiosk restrictions. Safe to call any time; no-op when not the owner. */
    fun apply(c: Context, dpm: DevicePolicyManager, admin: ComponentName) {
        // Every policy call below needs device owner, so this returns silently otherwise.
        if (!dpm.isDeviceOwnerApp(c.packageName)) return
        // Allowlist = every renter app (excluding self) + self.
        try {
            // The allowlist is rebuilt from Prefs on each call. This app is added back explicitly
            // because renterApps excludes it, and the kiosk itself must stay pinnable.
            dpm.setLockTaskPackages(admin, renterApps(c).plus(c.packageName).toTypedArray())
        } catch (_: Exception) {}
        // No lock task features: system UI stays hidden while pinned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // With no features, home, overview, notifications and the global actions menu are
                // all unavailable during lock task.
                dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
            } catch (_: Exception) {}
        }
        try { dpm.setStatusBarDisabled(admin, true) } catch (_: Exception) {}
        applyScreenTimeout(c, dpm, admin)
    }

    /** Default screen timeout, in seconds. */
    const val DEFAULT_SCREEN_TIMEOUT = 120 // seconds

    /** Presets the admin can pick in Settings, in seconds. 0 = never sleep. */
    val SCREEN_TIMEOUTS = listOf(30, 60, 120, 300, 600, 1800, 0)

    /**
     * Any value at or below zero reads as "Never"; 300 gives "5 minutes".
     */
    fun screenTimeoutLabel(secs: Int): String = when {
        secs <= 0 -> "Never"
        secs < 60 -> "$secs seconds"
        secs == 60 -> "1 minute"
        else -> "${secs / 60} minutes"
    }

    /** Only device owner can write SCREEN_OFF_TIMEOUT (API 28+). */
    fun canSetScreenTimeout(c: Context, dpm: DevicePolicyManager): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && dpm.isDeviceOwnerApp(c.packageName)

    /** Apply this kiosk's screen-off timeout. */
    fun applyScreenTimeout(c: Context, dpm: DevicePolicyManager, admin: ComponentName): Boolean {
        if (!canSetScreenTimeout(c, dpm)) return false
        val secs = Prefs.screenTimeout(c)
        // 0 means "never" => Int.MAX_VALUE ms (~24 days).
        val ms = if (secs <= 0) Int.MAX_VALUE else secs * 1000
        // Returns false when the write throws, so callers can tell whether the setting took
        // effect.
        return try {
            dpm.setSystemSetting(admin, Settings.System.SCREEN_OFF_TIMEOUT, ms.toString())
            true
        } catch (_: Exception) {
            false
        }
    }

    /** True while lock task mode is active. */
    fun lockTaskActive(c: Context): Boolean = try {
        (c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).lockTaskModeState !=
            ActivityManager.LOCK_TASK_MODE_NONE
    } catch (_: Exception) { false }

    /**
     * Collapse the pull-down notification shade / dismiss any system dialog,
     * via the hidden status bar service and, before API 31, CLOSE_SYSTEM_DIALOGS.
     */
    fun collapseShade(c: Context) {
        runCatching {
            val sb = c.getSystemService("statusbar")
            // The hidden service is reached by reflection; any failure is swallowed by
            // runCatching.
            sb?.javaClass?.getMethod("collapsePanels")?.invoke(sb)
        }
        if (Build.VERSION.SDK_INT < 31) {
            try { c.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) } catch (_: Exception) {}
        }
    }

    /** Lift kiosk restrictions (only meaningful while still device owner). */
    fun release(c: Context, dpm: DevicePolicyManager, admin: ComponentName) {
        if (!dpm.isDeviceOwnerApp(c.packageName)) return
        try { dpm.setStatusBarDisabled(admin, false) } catch (_: Exception) {}
        // Restore a 1-minute screen timeout when it was set to never.
        if (canSetScreenTimeout(c, dpm) && Prefs.screenTimeout(c) <= 0) {
            try { dpm.setSystemSetting(admin, Settings.System.SCREEN_OFF_TIMEOUT, "60000") } catch (_: Exception) {}
        }
    }
}
