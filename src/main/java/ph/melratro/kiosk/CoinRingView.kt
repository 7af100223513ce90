/*
 * Draws a square countdown dial with a dark circular track, a ring of tick marks inside it, a
 * glowing gold arc whose length follows fraction, and the seconds count with a caption in the
 * centre. Setting fraction or seconds redraws the view.
 */
package ph.melratro.kiosk

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

class CoinRingView(ctx: Context) : View(ctx) {
    private val d = resources.displayMetrics.density

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 14f * d; color = Color.parseColor("#1F2747")
    }
    private val ticks = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f * d; color = Color.parseColor("#2E3760")
    }
    private val value = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 14f * d; strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#F5B731")
        setShadowLayer(10f * d, 0f, 0f, Color.parseColor("#88F5B731"))
    }
    private val big = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER; textSize = 52f * d
        typeface = Typeface.DEFAULT_BOLD
    }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#9AA4C4"); textAlign = Paint.Align.CENTER; textSize = 13f * d
    }

    private val box = RectF()
    var fraction = 1f            // 1 = full ring, 0 = empty
        set(v) { field = v.coerceIn(0f, 1f); invalidate() }
    var seconds = 0
        set(v) { field = v; invalidate() }

    /**
     * Software rendering lets setShadowLayer draw the glow around the stroked arc, not only around
     * text.
     */
    init { setLayerType(LAYER_TYPE_SOFTWARE, null) }

    override fun onMeasure(w: Int, h: Int) {
        // The size is always 190 dp square, whatever the parent's measure specs.
        val s = (190 * d).toInt(); setMeasuredDimension(s, s)
    }

    override fun onDraw(c: Canvas) {
        val pad = 16f * d
        box.set(pad, pad, width - pad, height - pad)
        c.drawArc(box, 0f, 360f, false, track)
        // ticks just inside the ring
        val inner = RectF(box.left + 20f * d, box.top + 20f * d, box.right - 20f * d, box.bottom - 20f * d)
        var a = 0f
        // One 1.2° dash every 7.5° gives 48 ticks around the circle.
        while (a < 360f) { c.drawArc(inner, a, 1.2f, false, ticks); a += 7.5f }
        // The arc starts at the top (−90°) and sweeps clockwise, so fraction 0.25 draws a 90°
        // quarter ring.
        c.drawArc(box, -90f, 360f * fraction, false, value)

        val cx = width / 2f
        c.drawText("$seconds", cx, height / 2f + 10f * d, big)
        c.drawText("seconds to insert", cx, height / 2f + 34f * d, small)
    }
}
