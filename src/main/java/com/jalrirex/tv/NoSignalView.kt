package com.jalrirex.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

// A "NO SIGNAL" placeholder drawn entirely on the canvas: wood planks, a framed screen,
// a row of blinking bulbs and a blinking title.
class NoSignalView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val ink = Color.rgb(20, 16, 13)
    private val wood = Color.rgb(42, 26, 18)
    private val gold = Color.rgb(247, 201, 72)
    private val cream = Color.rgb(255, 242, 207)
    private val red = Color.rgb(194, 39, 26)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val frame = RectF()
    private var blinkOn = true

    private val blink = object : Runnable {
        override fun run() {
            blinkOn = !blinkOn
            invalidate()
            // The loop reschedules itself only while shown, so it stops once hidden.
            if (isShown) postDelayed(this, 700)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Clearing first keeps repeated attaches from stacking a second loop, which would blink
        // twice as fast.
        removeCallbacks(blink)
        if (isShown) post(blink)
    }

    override fun onDetachedFromWindow() {
        // Stops pending blinks so none run after detach.
        removeCallbacks(blink)
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Same clear-then-post rule as attach: at most one loop runs.
        removeCallbacks(blink)
        if (isShown) post(blink) // keep the blink loop running only while visible
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()

        // Alternating vertical wood planks, then thin dark horizontal scanlines over them.
        canvas.drawColor(ink)
        val plankW = w / 18f
        var x = 0f
        var i = 0
        while (x < w) {
            paint.style = Paint.Style.FILL
            paint.color = if (i % 2 == 0) wood else Color.rgb(30, 18, 12)
            canvas.drawRect(x, 0f, x + plankW, h, paint)
            x += plankW
            i++
        }
        // Style is still FILL from the planks. Each scanline is 2 px tall, repeating every 6 px,
        // at alpha 50 of 255 (about 20% black).
        paint.color = Color.argb(50, 0, 0, 0)
        var seam = 0f
        while (seam < h) {
            canvas.drawRect(0f, seam, w, seam + 2f, paint)
            seam += 6f
        }

        // The screen: an outer gold rounded frame and an inner red one, sized from the view width.
        val inset = w * 0.06f
        frame.set(inset, inset, w - inset, h - inset)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = w * 0.008f
        paint.color = gold
        canvas.drawRoundRect(frame, 18f, 18f, paint)
        // For w = 1000, the outer frame sits 60 px in and the inner one 12 px further.
        frame.inset(w * 0.012f, w * 0.012f)
        paint.color = red
        paint.strokeWidth = w * 0.004f
        canvas.drawRoundRect(frame, 12f, 12f, paint)

        // A row of bulbs along the top of the frame, blinking with the title below.
        paint.style = Paint.Style.FILL
        val bulbY = inset + (w * 0.04f)
        val bulbR = w * 0.012f
        var bulbX = inset + (w * 0.05f)
        // For w = 1000, bulbs sit at x = 110, 155, … 875 and stop before 900, giving 18 bulbs.
        while (bulbX < w - inset - (w * 0.04f)) {
            paint.color = if (blinkOn) gold else Color.rgb(120, 90, 30)
            canvas.drawCircle(bulbX, bulbY, bulbR, paint)
            bulbX += w * 0.045f
        }

        // Blinking title, then a cream status line.
        paint.textAlign = Paint.Align.CENTER
        paint.color = if (blinkOn) gold else Color.rgb(160, 120, 40)
        paint.textSize = w * 0.07f
        paint.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        canvas.drawText("NO SIGNAL", w / 2f, h * 0.48f, paint)
        paint.color = cream
        paint.textSize = w * 0.035f
        canvas.drawText("Retrying…", w / 2f, h * 0.58f, paint)
    }
}
