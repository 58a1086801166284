/*
 * A Picasso Transformation that loads the source into a RenderScript allocation and runs the
 * intrinsic blur into a same-sized ARGB_8888 bitmap. It returns that bitmap, or the unchanged
 * source when any step throws.
 */
package com.telrerix.eventsential.util

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.squareup.picasso.Transformation
import timber.log.Timber

/**
 * Blurs an image with RenderScript's Gaussian blur, for backdrops. The radius is in pixels, 1 to
 * 25 (RenderScript's limit).
 */
class RSGaussianBlurTransformation(context: Context, private val radius: Int) : Transformation {

    /**
     * Only the application context is kept, since RenderScript.create is called with it on every
     * transform.
     */
    private val appContext: Context = context.applicationContext

    override fun transform(source: Bitmap): Bitmap {
        // A backdrop is only decoration: where RenderScript is not available the image stays
        // sharp instead of failing the load.
        return try {
            val blurred = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            val rs = RenderScript.create(appContext)
            try {
                val input = Allocation.createFromBitmap(rs, source)
                val output = Allocation.createFromBitmap(rs, blurred)
                val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
                // Out-of-range radii are clamped, e.g. 40 blurs as 25 and 0 as 1.
                script.setRadius(radius.coerceIn(1, 25).toFloat())
                script.setInput(input)
                script.forEach(output)
                output.copyTo(blurred)
            } finally {
                rs.destroy()
            }
            // The source is recycled only after a successful blur. On failure it is the return
            // value, so it must stay usable.
            source.recycle()
            blurred
        } catch (t: Throwable) {
            Timber.e(t, "Unable to blur image")
            source
        }
    }

    /**
     * The radius is part of the key, so blurs of different strength are cached apart.
     */
    override fun key(): String = "rs-gaussian-blur-$radius"
}
