/*
 * Paints soft shadows for rounded shapes: edges as linear gradients and corners as radial
 * gradients, each fading from a translucent start colour through a mid colour to transparent.
 * setShadowColor derives the three colours used by both draw methods and by the fill paint. Each
 * draw call saves the canvas, applies the caller's matrix, draws and restores. The gradient colour
 * and stop arrays are static, so all instances share them and overwrite them on every draw.
 */
package ui.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowRenderer {

    private final Path cornerPath = new Path();

    private Paint transparentPaint = new Paint();

    private final Paint fillPaint = new Paint();
    private final Paint cornerPaint;
    private final Paint edgePaint;
    private static final int[] edgeColors = new int[3];
    private static final float[] edgeStops = new float[]{0.0F, 0.5F, 1.0F};
    private static final int[] cornerColors = new int[4];
    private static final float[] cornerStops = new float[]{0.0F, 0.0F, 0.5F, 1.0F};
    private int startColor;
    private int midColor;
    private int endColor;

    public ShadowRenderer() {
        this(Color.BLACK);
    }

    public ShadowRenderer(int shadowStartColor) {
        this.setShadowColor(shadowStartColor);
        this.transparentPaint.setColor(Color.TRANSPARENT);
        this.cornerPaint = new Paint(Paint.DITHER_FLAG);
        this.cornerPaint.setStyle(Paint.Style.FILL);
        this.edgePaint = new Paint(this.cornerPaint);
    }

    public Paint getFillPaint() {
        return this.fillPaint;
    }

    public void drawCorner(Canvas canvas, Matrix matrix, RectF rectF, int shadowRadius, float startAngle, float targetAngle) {
        // A negative sweep marks an inside corner: the gradient colours run in reverse and no clip
        // path is built.
        boolean drawInsideCorner = targetAngle < 0.0F;
        Path path = this.cornerPath;
        if (drawInsideCorner) {
            cornerColors[0] = 0;
            cornerColors[1] = this.endColor;
            cornerColors[2] = this.midColor;
            cornerColors[3] = this.startColor;
        } else {
            path.rewind();
            path.moveTo(rectF.centerX(), rectF.centerY());
            path.arcTo(rectF, startAngle, targetAngle);
            path.close();
            // For an outside corner the oval grows by shadowRadius on every side, so the shadow
            // ring lies outside the original arc; the caller's RectF is changed in place.
            rectF.inset(-shadowRadius, -shadowRadius);
            cornerColors[0] = 0;
            cornerColors[1] = this.startColor;
            cornerColors[2] = this.midColor;
            cornerColors[3] = this.endColor;
        }

        float radius = rectF.width() / 2.0F;
        // A zero-width oval is skipped, which also keeps the stop calculation below from dividing
        // by zero.
        if (radius <= 0.0F) {
            return;
        }
        // The start colour begins where the shadow ring starts: for a 40 px wide oval and
        // shadowRadius 10, radius is 20, the stop is 0.5 and the mid stop 0.75, so the colours
        // fade across the outer half of the radius.
        float stop = 1.0F - (float) shadowRadius / radius;
        cornerStops[1] = stop;
        cornerStops[2] = stop + (1.0F - stop) / 2.0F;
        RadialGradient radialGradient = new RadialGradient(rectF.centerX(), rectF.centerY(), radius, cornerColors, cornerStops, Shader.TileMode.CLAMP);
        this.cornerPaint.setShader(radialGradient);
        canvas.save();
        canvas.concat(matrix);
        // Scales y by height over width so the circular gradient, sized from the width, stretches
        // to fill an elliptical oval.
        canvas.scale(1.0F, rectF.height() / rectF.width());
        if (!drawInsideCorner) {
            // Clips out the original wedge so the shadow is not painted underneath the shape
            // itself.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawPath(path, this.transparentPaint);
        }

        canvas.drawArc(rectF, startAngle, targetAngle, true, this.cornerPaint);
        canvas.restore();
    }

    public void drawEdge(Canvas canvas, Matrix matrix, RectF bounds, int shadowRadius) {
        // Grows bounds down by shadowRadius and then shifts them up by the same amount, so the
        // rectangle spans from shadowRadius above the old top to the old bottom. The gradient then
        // runs top to bottom from transparent to the start colour; the caller's RectF is changed
        // in place.
        bounds.bottom += shadowRadius;
        bounds.offset(0.0F, -shadowRadius);
        edgeColors[0] = this.endColor;
        edgeColors[1] = this.midColor;
        edgeColors[2] = this.startColor;
        LinearGradient linearGradient = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, edgeColors, edgeStops, Shader.TileMode.CLAMP);
        this.edgePaint.setShader(linearGradient);
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(bounds, this.edgePaint);
        canvas.restore();
    }

    public void setShadowColor(int shadowColor) {
        // Alphas 68, 20 and 0 out of 255 give the start, mid and end shades; the fill paint uses
        // the start shade.
        this.startColor = ColorUtils.setAlphaComponent(shadowColor, 68);
        this.midColor = ColorUtils.setAlphaComponent(shadowColor, 20);
        this.endColor = ColorUtils.setAlphaComponent(shadowColor, 0);
        this.fillPaint.setColor(this.startColor);
    }
}
