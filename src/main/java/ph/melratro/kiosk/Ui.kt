/*
 * Holds the color hex strings and builds rounded GradientDrawable backgrounds and Buttons from
 * them. Sizes go through dp, which converts density-independent units to whole pixels. button
 * chooses one of four looks from its kind string and sets LinearLayout params, so it is meant for
 * a LinearLayout parent.
 */
package ph.melratro.kiosk

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

/** Shared dark palette and styled widget factories. */
object Ui {
    const val BG = "#0B1021"
    const val CARD = "#131C38"
    const val CARD2 = "#16213F"
    const val LINE = "#2A3658"
    const val TEXT = "#E7ECFB"
    const val MUTE = "#9AA4C4"
    const val SUBTLE = "#D7DEF5"
    const val ACCENT = "#3EF0C0"
    const val ACCENT2 = "#2BD9F5"
    const val INK = "#052029"

    /**
     * Truncates rather than rounds; at density 2.75, 50 becomes 137 (from 137.5).
     */
    fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density).toInt()

    fun round(color: String, radius: Int): GradientDrawable =
        GradientDrawable().apply { setColor(Color.parseColor(color)); cornerRadius = radius.toFloat() }

    private fun stroke(fill: String, line: String, radius: Int, w: Int): GradientDrawable =
        GradientDrawable().apply {
            // w is the stroke width in pixels; callers pass dp(c, 1).
            setColor(Color.parseColor(fill)); cornerRadius = radius.toFloat(); setStroke(w, Color.parseColor(line))
        }

    /**
     * Blends color a on the left into color b on the right.
     */
    private fun gradient(a: String, b: String, radius: Int): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Color.parseColor(a), Color.parseColor(b)))
            .apply { cornerRadius = radius.toFloat() }

    /** kind: primary|secondary|ghost|danger */
    fun button(c: Context, label: String, kind: String = "primary", full: Boolean = false): Button =
        Button(c).apply {
            text = label
            isAllCaps = false
            textSize = 15.5f
            // Passing the current typeface keeps its family and only adds bold.
            setTypeface(typeface, Typeface.BOLD)
            // Vertical padding is 0 because the height is fixed at 50dp by the layout params.
            setPadding(dp(c, 22), 0, dp(c, 22), 0)
            // Removing the state list animator and elevation drops the default raise and shadow on
            // press.
            stateListAnimator = null
            elevation = 0f
            // Any kind other than the three names listed, including "primary" or a misspelling,
            // gets the gradient style.
            when (kind) {
                "secondary" -> { background = round(LINE, dp(c, 14)); setTextColor(Color.parseColor(TEXT)) }
                "ghost" -> { background = stroke("#00000000", LINE, dp(c, 14), dp(c, 1)); setTextColor(Color.parseColor(SUBTLE)) }
                "danger" -> { background = stroke("#2A1622", "#5A2B3C", dp(c, 14), dp(c, 1)); setTextColor(Color.parseColor("#FF9FB0")) }
                else -> { background = gradient(ACCENT2, ACCENT, dp(c, 14)); setTextColor(Color.parseColor(INK)) }
            }
            // With full set the button fills the parent's width, otherwise it wraps its label; the
            // height is always 50dp.
            layoutParams = LinearLayout.LayoutParams(
                if (full) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT, dp(c, 50))
        }
}
