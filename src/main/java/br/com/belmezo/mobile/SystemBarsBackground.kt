/*
 * Drawable that fills its bounds with the body color, then paints a strip statusHeight pixels tall
 * across the top in the header color, behind the status bar.
 */
package br.com.belmezo.mobile

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class SystemBarsBackground(
    private val headerColor: Int,
    private val bodyColor: Int,
    private val statusHeight: Int
) : Drawable() {
    private val paint = Paint()
    private var level = 255

    override fun draw(canvas: Canvas) {
        paint.color = bodyColor
        paint.alpha = level
        canvas.drawRect(bounds, paint)
        paint.color = headerColor
        paint.alpha = level
        // Drawn after the body so that the header strip paints over the body's top statusHeight
        // pixels.
        canvas.drawRect(0f, 0f, bounds.width().toFloat(), statusHeight.toFloat(), paint)
    }

    override fun setAlpha(alpha: Int) { level = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }

    @Deprecated("Drawable opacity")
    override fun getOpacity() = PixelFormat.OPAQUE
}
