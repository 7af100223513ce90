package ph.melratro.kiosk

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: Robolectric is the app's host here. Launches KioskActivity as Android
 * launches the HOME activity, runs its main looper for a minute of simulated time so the tick loop
 * runs, and prints the texts that the screen shows every ten seconds.
 */
@RunWith(RobolectricTestRunner::class)
class KioskStart {
    @Test
    fun start() {
        val kiosk = Robolectric.buildActivity(KioskActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get()
        for (second in 0..60) {
            if (second % 10 == 0) println("[%2d s] %s".format(second, shown(kiosk.window.decorView).joinToString(" | ")))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(50)  // lets the network answers of this second arrive
        }
    }

    private fun shown(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString().replace('\n', ' '))
        else -> emptyList()
    }
}
