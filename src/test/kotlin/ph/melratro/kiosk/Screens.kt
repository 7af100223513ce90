package ph.melratro.kiosk

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Starts the kiosk the way Android starts the HOME activity. */
fun launchKiosk(): ActivityController<KioskActivity> {
    Servers.start()
    clockToToday()
    return Robolectric.buildActivity(KioskActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()
}

fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

/** The view whose text is exactly [text]. */
fun View.byText(text: String): TextView = views(this).filterIsInstance<TextView>().first { it.text.toString() == text }

/** The text field with hint [hint]. */
fun View.byHint(hint: String): TextView = views(this).filterIsInstance<TextView>().first { it.hint?.toString() == hint }

fun View.texts(): List<String> = views(this).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Runs the main looper until [done] holds, while background threads answer. */
fun waitFor(what: String, done: () -> Boolean) {
    repeat(750) {
        idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Pairs the app with [vendo] through VendoClient, as the admin screen does. */
fun pairWith(vendo: Vendo) {
    var answer: String? = null
    VendoClient.pair(app, vendo.url, vendo.code) { _, msg -> answer = msg }
    waitFor("pairing") { answer != null }
    check(Prefs.isPaired(app)) { "not paired: $answer" }
}

/** Moves Robolectric's clock, which starts near 1970, to a date of this era. */
fun clockToToday() = android.os.SystemClock.setCurrentTimeMillis(1_797_000_000_000L)

/** Dates the trial's start [days] days back (Prefs keeps it under "trial_start"). */
fun trialStartedDaysAgo(days: Double) {
    clockToToday()
    app.getSharedPreferences("melratro_kiosk", android.content.Context.MODE_PRIVATE).edit()
        .putLong("trial_start", org.robolectric.shadows.ShadowSystem.currentTimeMillis() - (days * 86_400_000).toLong()).commit()
}

val app: android.app.Application get() = org.robolectric.RuntimeEnvironment.getApplication()

/** Opens the admin screen as the owner does: long-press on the kiosk title, then the PIN. */
fun openAdmin(kiosk: KioskActivity, pin: String = "0000"): AdminActivity? {
    kiosk.window.decorView.byText("MelraTro Kiosk").performLongClick()
    idle()
    val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView
    dialog.byHint("Admin password").text = pin
    dialog.byText("Open").performClick()
    idle()
    val started = shadowOf(kiosk).nextStartedActivity ?: return null
    return Robolectric.buildActivity(AdminActivity::class.java, started).setup().get()
}

/** Installs an app with a launcher activity. */
fun installApp(pkg: String, label: String) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(android.content.pm.PackageInfo().apply {
        packageName = pkg
        applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    val main = android.content.ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

val admin get() = android.content.ComponentName(app, KioskAdminReceiver::class.java)
val dpm get() = app.getSystemService(android.app.admin.DevicePolicyManager::class.java)!!

fun makeDeviceOwner() { shadowOf(dpm).setDeviceOwner(admin) }
