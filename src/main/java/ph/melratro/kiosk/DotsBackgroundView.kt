package ph.melratro.kiosk

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import kotlin.math.hypot
import kotlin.random.Random

/**
 * Animated "dots" backdrop: teal dots drifting around and faint
 * connecting lines between nearby dots.
 *
 * The dot count scales with the view's area (clamped), and each frame
 * schedules the next one with postInvalidateOnAnimation.
 */
class DotsBackgroundView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private class Dot(var x: Float, var y: Float, var vx: Float, var vy: Float)

    private val dots = ArrayList<Dot>()
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#3EF0C0") }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2BD9F5"); strokeWidth = 1.5f }

    private var lastNanos = 0L

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        dots.clear()
        // ~1 dot per 42,000 px², clamped.
        val count = ((w.toLong() * h) / 42000L).toInt().coerceIn(22, 64)
        val speed = 11f * resources.displayMetrics.density // slow, gentle drift
        repeat(count) {
            dots.add(
                Dot(
                    x = Random.nextFloat() * w,
                    y = Random.nextFloat() * h,
                    vx = (Random.nextFloat() - 0.5f) * speed,
                    vy = (Random.nextFloat() - 0.5f) * speed,
                ),
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        val now = System.nanoTime()
        // The first frame assumes 16 ms. Later gaps are capped at 50 ms, so a long pause moves
        // dots at most one short step instead of jumping them.
        val dt = if (lastNanos == 0L) 0.016f else ((now - lastNanos) / 1_000_000_000f).coerceAtMost(0.05f)
        lastNanos = now

        val w = width.toFloat()
        val h = height.toFloat()
        val linkDist = 120f * resources.displayMetrics.density
        val r = 1.8f * resources.displayMetrics.density

        // Move dots, bouncing off the edges.
        for (d in dots) {
            d.x += d.vx * dt
            d.y += d.vy * dt
            // Clamping to the edge as well as flipping velocity keeps a dot from sticking outside,
            // even after a large dt.
            if (d.x < 0f) { d.x = 0f; d.vx = -d.vx }
            if (d.x > w) { d.x = w; d.vx = -d.vx }
            if (d.y < 0f) { d.y = 0f; d.vy = -d.vy }
            if (d.y > h) { d.y = h; d.vy = -d.vy }
        }

        // Connecting lines — fade with distance.
        for (i in dots.indices) {
            // Starting j at i + 1 visits each pair once; at the 64-dot cap that is 2,016 distance
            // checks per frame.
            for (j in i + 1 until dots.size) {
                val a = dots[i]; val b = dots[j]
                val dx = a.x - b.x; val dy = a.y - b.y
                val dist = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                if (dist < linkDist) {
                    val t = 1f - dist / linkDist   // 0 → 1 as they get closer
                    // Alpha runs from 0 at linkDist up to 70 when the dots touch; at half linkDist
                    // it is 35.
                    linePaint.alpha = (70 * t).toInt()
                    canvas.drawLine(a.x, a.y, b.x, b.y, linePaint)
                }
            }
        }

        // Dots on top of the lines.
        dotPaint.alpha = 160
        for (d in dots) canvas.drawCircle(d.x, d.y, r, dotPaint)

        // Each drawn frame requests the next, so the animation runs for as long as the view keeps
        // drawing.
        postInvalidateOnAnimation()
    }
}
