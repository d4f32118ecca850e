/*
 * Draws the source bitmap as a rounded rectangle onto a new ARGB_8888 bitmap of the same size,
 * through a clamped BitmapShader. The rectangle is inset by margin on every side, and everything
 * outside it stays transparent. The source is recycled after drawing. key() includes both radius
 * and margin, so Picasso caches each combination separately.
 */
package jp.telrolix.vplayer.free.Helper

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

class RoundedTransformation(
    private val radius: Int,
    private val margin: Int
) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val paint = Paint().apply {
            isAntiAlias = true
            shader = BitmapShader(
                source,
                Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP
            )
        }

        val output = Bitmap.createBitmap(
            source.width,
            source.height,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(output)
        // Example: a 200x100 source with margin 10 gives the rectangle (10,10)-(190,90), which
        // leaves a 10 px transparent border.
        val rect = RectF(
            margin.toFloat(),
            margin.toFloat(),
            (source.width - margin).toFloat(),
            (source.height - margin).toFloat()
        )

        canvas.drawRoundRect(rect, radius.toFloat(), radius.toFloat(), paint)

        // Picasso requires a transformation that returns a different bitmap to recycle its input.
        if (source != output) {
            source.recycle()
        }

        return output
    }

    override fun key(): String = "rounded(radius=$radius, margin=$margin)"
}
