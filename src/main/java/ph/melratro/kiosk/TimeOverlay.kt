/*
 * Shows one countdown TextView in a system overlay window, keeping the view and its layout params
 * in process-wide fields. show builds the window on its first call and afterwards only updates the
 * text. If overlay permission is missing or adding the window fails, nothing is shown, and the
 * next show tries again. applyOpacity pushes the stored opacity to the live window. hide removes
 * the window and clears both fields, so the next show builds a fresh one.
 */
package ph.melratro.kiosk

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

/** Small always-on-top countdown pill shown as a WindowManager overlay. */
object TimeOverlay {
    const val MIN_OPACITY = 20
    const val MAX_OPACITY = 80
    const val DEFAULT_OPACITY = 55
    /**
     * view and params are set together only after addView succeeds, and cleared together in hide;
     * a non-null view means the window is attached.
     */
    private var view: TextView? = null
    private var params: WindowManager.LayoutParams? = null

    fun allowed(c: Context): Boolean = Settings.canDrawOverlays(c)

    fun show(c: Context, text: String) {
        // Uses the application context, so the stored view holds no Activity.
        val tv = view ?: create(c.applicationContext) ?: return
        // Only sets the text when it differs from what is shown.
        if (tv.text != text) tv.text = text
    }

    // Applies the current opacity setting to the shown overlay.
    fun applyOpacity(c: Context) {
        val tv = view ?: return
        val lp = params ?: return
        val alpha = Prefs.timerOpacity(c) / 100f
        // Skips the window update when nothing changed. A stored opacity of 55 gives an alpha of
        // 0.55f.
        if (lp.alpha == alpha) return
        lp.alpha = alpha
        // Failures such as a view that is no longer attached are ignored.
        try { (c.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).updateViewLayout(tv, lp) }
        catch (_: Exception) { }
    }

    fun hide(c: Context) {
        val tv = view ?: return
        // The fields are cleared before removeView, so even if removal throws, the next show
        // creates a new window.
        view = null
        params = null
        try { (c.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(tv) } catch (_: Exception) {}
    }

    private fun create(app: Context): TextView? {
        // Returns null without overlay permission, which makes show a no-op.
        if (!allowed(app)) return null
        val d = app.resources.displayMetrics.density
        val tv = pill(app)
        // TYPE_APPLICATION_OVERLAY exists from API 26; older versions use TYPE_PHONE.
        val type = if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                   else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        // The window is not focusable and not touchable, so all touches and keys reach the app
        // underneath.
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT).apply {
            alpha = Prefs.timerOpacity(app) / 100f
            // Keep the screen on only when the idle screen timeout is disabled.
            if (Prefs.screenTimeout(app) <= 0) flags = flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            gravity = Gravity.TOP or Gravity.START
            // At density 2 this gives x = 16 px and y = status bar height plus 8 px.
            x = (8 * d).toInt(); y = statusBarHeight(app) + (4 * d).toInt()   // clear the status bar, top-left
        }
        return try {
            (app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(tv, lp)
            view = tv; params = lp; tv
        } catch (e: Exception) { null }
    }

    private fun statusBarHeight(c: Context): Int {
        // Looks up the platform's status bar dimension by name; if it is not found, the height is
        // 0.
        val id = c.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) c.resources.getDimensionPixelSize(id) else 0
    }

    /** Shared countdown pill styling. */
    fun pill(c: Context): TextView {
        val d = c.resources.displayMetrics.density
        return TextView(c).apply {
            setTextColor(Color.WHITE); textSize = 13f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            setPadding((10 * d).toInt(), (5 * d).toInt(), (10 * d).toInt(), (5 * d).toInt())
            background = GradientDrawable().apply {
                // A 999 px radius rounds both ends fully at any pill height.
                setColor(Color.parseColor("#D90B1021")); setStroke((1 * d).toInt(), Color.parseColor("#5522D3A6")); cornerRadius = 999f
            }
        }
    }

    /** H:MM:SS (or M:SS when under an hour). */
    fun format(seconds: Long): String {
        // Negative input shows as 0:00. For example, 59 gives "0:59", 600 gives "10:00" and 3725
        // gives "1:02:05".
        val s = seconds.coerceAtLeast(0)
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
               else "%d:%02d".format(s / 60, s % 60)
    }
}
