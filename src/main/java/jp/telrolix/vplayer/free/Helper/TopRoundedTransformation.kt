package jp.telrolix.vplayer.free.Helper

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Transformation Picasso bo tron 2 goc tren cua anh, giu phang 2 goc duoi.
 *
 * @param radius  Ban kinh bo tron (px) cho 2 goc tren.
 * @param margin  Le (px) cat bot o moi canh cua anh.
 */
class TopRoundedTransformation(
    private val radius: Int,
    private val margin: Int
) : Transformation {

    /**
     * Same geometry as RoundedTransformation, but only the top two corners are rounded. E.g.
     * 200x100 with radius 12 and margin 4 curves the top corners of 4..196 by 4..96 and leaves the
     * bottom edge square.
     */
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
        val rect = RectF(
            margin.toFloat(),
            margin.toFloat(),
            (source.width - margin).toFloat(),
            (source.height - margin).toFloat()
        )

        // Bo tron 2 goc tren, 2 goc duoi phang (radius = 0).
        // Order trong array float: top-left, top-right, bottom-right, bottom-left
        val radii = floatArrayOf(
            radius.toFloat(), radius.toFloat(),   // top-left
            radius.toFloat(), radius.toFloat(),   // top-right
            0f, 0f,                                // bottom-right (phang)
            0f, 0f                                 // bottom-left (phang)
        )

        // A Path is needed because drawRoundRect takes one radius for all corners, while
        // addRoundRect accepts a separate radius for each corner.
        val path = Path()
        // radii must hold exactly 8 values, an x and a y for each corner, or addRoundRect throws.
        path.addRoundRect(rect, radii, Path.Direction.CW)
        canvas.drawPath(path, paint)

        // Picasso expects the source to be recycled once a different bitmap is returned.
        if (source != output) {
            source.recycle()
        }

        return output
    }

    override fun key(): String = "top_rounded(radius=$radius, margin=$margin)"
}
