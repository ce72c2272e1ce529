/*
 * Maps a remote screen image onto a view, tracking zoom, pan and the drawn rectangle. resize and
 * image supply the view and image sizes. Every change runs update, which picks a base scale that
 * covers or fits the view and multiplies it by zoom. update then clamps the pan offset and
 * recomputes left, top and the drawn size. normalized and touchPosition turn view points into 0–1
 * image coordinates, and position maps them back.
 */
package br.com.belmezo.mobile

class RemoteViewport {
    enum class Mode { AUTO, CONTAIN, COVER }

    var mode = Mode.AUTO
        private set
    var zoom = 1f
        private set

    var width = 0f
        private set
    var height = 0f
        private set
    private var imageWidth = 0f
    private var imageHeight = 0f
    private var portrait = true
    var drawnWidth = 0f
        private set
    var drawnHeight = 0f
        private set
    var left = 0f
        private set
    var top = 0f
        private set
    private var offsetX = 0f
    private var offsetY = 0f

    /**
     * AUTO covers the view in portrait and fits it in landscape.
     */
    val fillsScreen: Boolean get() = mode == Mode.COVER || (mode == Mode.AUTO && portrait)

    fun resize(w: Int, h: Int, isPortrait: Boolean) {
        // Remembers the image point at the old view center so it is centered again after resizing.
        // An orientation change also drops back to AUTO at zoom 1.
        val center = normalized(width / 2f, height / 2f)
        if (isPortrait != portrait) {
            mode = Mode.AUTO
            zoom = 1f
        }
        portrait = isPortrait
        width = w.toFloat()
        height = h.toFloat()
        update()
        center?.let { centerOn(it.first, it.second) }
    }

    fun image(w: Int, h: Int) {
        imageWidth = w.toFloat()
        imageHeight = h.toFloat()
        update()
    }

    fun fit() {
        mode = Mode.CONTAIN
        reset()
    }

    fun fill() {
        mode = Mode.COVER
        reset()
    }

    private fun reset() {
        zoom = 1f
        offsetX = 0f
        offsetY = 0f
        update()
    }

    fun pan(dx: Float, dy: Float) {
        offsetX += dx
        offsetY += dy
        update()
    }

    fun scale(factor: Float, focusX: Float, focusY: Float) {
        val target = (zoom * factor).coerceIn(1f, 5f)
        val ratio = target / zoom
        val focusDx = focusX - width / 2f
        val focusDy = focusY - height / 2f
        // Keeps the image point under the focus fixed. For example, zooming from 1 to 2 with the
        // focus 100 px right of center and offset 0 gives offsetX = 100 - 100 * 2 = -100.
        offsetX = focusDx - (focusDx - offsetX) * ratio
        offsetY = focusDy - (focusDy - offsetY) * ratio
        zoom = target
        update()
    }

    fun centerOn(x: Float, y: Float) {
        offsetX = (0.5f - x.coerceIn(0f, 1f)) * drawnWidth
        offsetY = (0.5f - y.coerceIn(0f, 1f)) * drawnHeight
        update()
    }

    fun normalized(x: Float, y: Float): Pair<Float, Float>? {
        if (drawnWidth <= 0f || drawnHeight <= 0f || x < left || x > left + drawnWidth ||
            y < top || y > top + drawnHeight
        ) return null
        return ((x - left) / drawnWidth).coerceIn(0f, 1f) to ((y - top) / drawnHeight).coerceIn(0f, 1f)
    }

    fun position(x: Float, y: Float) = left + drawnWidth * x to top + drawnHeight * y

    fun touchPosition(x: Float, y: Float, offset: Float): Pair<Float, Float>? {
        if (drawnWidth <= 0f || drawnHeight <= 0f) return null
        val leftBound = maxOf(0f, left)
        val rightBound = minOf(width, left + drawnWidth)
        val topBound = maxOf(0f, top)
        val bottomBound = minOf(height, top + drawnHeight)
        // Accepts touches up to offset below the image so that the shifted point can still reach
        // its bottom edge.
        if (x < leftBound || x > rightBound || y < topBound || y > bottomBound + offset) {
            return null
        }
        // Shift the touch point up by offset, clamped to the visible image area.
        return normalized(x, (y - offset).coerceIn(topBound, bottomBound))
    }

    private fun update() {
        // Until both the view and image sizes are positive, the previous drawn values stay
        // unchanged, and they start at 0.
        if (width <= 0f || height <= 0f || imageWidth <= 0f || imageHeight <= 0f) return
        val base = if (fillsScreen) {
            maxOf(width / imageWidth, height / imageHeight)
        } else {
            minOf(width / imageWidth, height / imageHeight)
        }
        val scale = base * zoom
        drawnWidth = imageWidth * scale
        drawnHeight = imageHeight * scale

        // The offset may move the image only as far as it overflows the view, so a 1200 px drawn
        // width in a 1000 px view allows ±100.
        val maxX = maxOf((drawnWidth - width) / 2f, 0f)
        val maxY = maxOf((drawnHeight - height) / 2f, 0f)
        offsetX = offsetX.coerceIn(-maxX, maxX)
        offsetY = offsetY.coerceIn(-maxY, maxY)
        left = (width - drawnWidth) / 2f + offsetX
        top = (height - drawnHeight) / 2f + offsetY
    }
}
