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
fun launchKiosk(): ActivityController<KioskActivity> =
    Robolectric.buildActivity(KioskActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()

fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

/** The shown view whose text is exactly [text]. */
fun View.byText(text: String): TextView = views(this).filterIsInstance<TextView>().first { it.text.toString() == text }

/** The text field with hint [hint]. */
fun View.byHint(hint: String): TextView = views(this).filterIsInstance<TextView>().first { it.hint?.toString() == hint }

fun View.texts(): List<String> = views(this).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Runs the main looper until [done] holds, while background threads answer. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.nanoTime() + 15_000_000_000L
    while (true) {
        idle()
        if (done()) return
        check(System.nanoTime() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}
