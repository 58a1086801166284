/*
 * A Picasso Transformation that centre-crops to a square, then paints that square through a
 * circular shader into a new ARGB bitmap.
 */
package com.telrerix.eventsential.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation
import kotlin.math.min

/**
 * Crops an image to the largest centred circle, transparent outside it.
 */
class PicassoCircleTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = min(source.width, source.height)
        // These offsets centre the square: a 400×300 image gives size 300, x = 50 and y = 0.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2

        val squared = Bitmap.createBitmap(source, x, y, size, size)
        // Picasso requires the source to be recycled when a new bitmap is returned.
        if (squared != source) {
            source.recycle()
        }

        val circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val radius = size / 2f
        Canvas(circle).drawCircle(radius, radius, radius, paint)
        // The square was only the shader's source, so it is freed once drawn.
        squared.recycle()
        return circle
    }

    /**
     * The key is constant because the output depends only on the source, and Picasso uses it to
     * tell cached results apart.
     */
    override fun key(): String = "circle"
}
