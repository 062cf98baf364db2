/*
 * Maps a brush type number to paint settings. Type 1 is round and dashed, type 2 is square and
 * translucent with no dashes, and type 3 is square and dashed. Any other value gives a solid,
 * round, opaque stroke. Dashes are half the stroke width long with gaps of twice the width; for
 * example, a width of 8 gives 4 on and 16 off.
 */
package kr.co.talravo.engine.art;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.PathEffect;
import android.os.Build;

public class PaintStyles {

    public static void applyBrushStyle(Paint paint, float strokeWidth, byte brushType) {
        PathEffect effect = null;

        float first  = strokeWidth / 2;
        float second = strokeWidth * 2;

        switch (brushType) {
            // Both branches set the same alpha of 96 and a square cap.
            case 2:
                int version = Build.VERSION.SDK_INT;
                paint.setColorFilter(null);

                if(version >= 24) {
                    paint.setAlpha(96);
                    paint.setStrokeCap(Cap.SQUARE);
                } else {
                    paint.setStrokeCap(Cap.SQUARE);
                    paint.setAlpha(96);
                }
                effect = null;
                break;
            // Type 3 does not set alpha, so the paint keeps its current alpha.
            case 3:
                paint.setColorFilter(null);
                paint.setStrokeCap(Cap.SQUARE);
                effect = new DashPathEffect(new float[] { first, second }, 0);
                break;
            case 1:
                paint.setColorFilter(null);
                paint.setStrokeCap(Cap.ROUND);
                paint.setAlpha(255);
                effect = new DashPathEffect(new float[] { first, second }, 0);
                break;
            default:
                paint.setColorFilter(null);
                paint.setStrokeCap(Cap.ROUND);
                paint.setAlpha(255);
                effect = null;
        }

        paint.setPathEffect(effect);
    }

    /**
     * The string is parsed as a decimal byte. If parsing fails, the paint is left unchanged.
     */
    public static void applyBrushStyleFromString(Paint paint, float strokeWidth, String brushType) {
        try {
            applyBrushStyle(paint, strokeWidth, Byte.parseByte(brushType));
        } catch (Exception e) {
        }
    }
}
