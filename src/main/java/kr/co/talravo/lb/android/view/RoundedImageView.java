/*
 * An image view that crops bitmap images to a circle. Each of the three setters turns a non-null
 * drawable into a circular RoundedBitmapDrawable built from its bitmap, with smoothing flags on,
 * and passes that to the superclass. When the drawable is not a BitmapDrawable, the cast throws,
 * the exception is swallowed, and the drawable is passed on unchanged, as null is.
 */
package kr.co.talravo.lb.android.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

public class RoundedImageView extends AppCompatImageView {

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        if (background != null) {
            try {
                // For colour, shape or vector drawables the cast throws ClassCastException, which
                // lands in the catch below.
                RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory.create(getResources(), ((BitmapDrawable) background).getBitmap());
                // setCircular makes the corner radius half of the shorter side, so the bitmap is
                // drawn as a circle.
                roundedImage.setCircular(true);
                roundedImage.setAntiAlias(true);
                roundedImage.setFilterBitmap(true);
                roundedImage.setDither(true);
                roundedImage.setFilterBitmap(true);

                super.setBackgroundDrawable(roundedImage);
                return;
            } catch (Exception ignore) {
                // not a bitmap drawable: fall back to the original one
            }
        }

        super.setBackgroundDrawable(background);
    }

    @Override
    public void setForeground(Drawable foreground) {
        if (foreground != null) {
            try {
                // This is the same conversion as the background path, so a foreground given as a
                // bitmap also appears circular.
                RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory.create(getResources(), ((BitmapDrawable) foreground).getBitmap());
                roundedImage.setCircular(true);
                roundedImage.setAntiAlias(true);
                roundedImage.setFilterBitmap(true);
                roundedImage.setDither(true);
                roundedImage.setFilterBitmap(true);

                super.setForeground(roundedImage);
                return;
            } catch (Exception ignore) {
                // not a bitmap drawable: fall back to the original one
            }
        }

        super.setForeground(foreground);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null) {
            try {
                // If the conversion fails, the original drawable is still set below, so the view
                // never ends up empty because of a non-bitmap image.
                RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory.create(getResources(), ((BitmapDrawable) drawable).getBitmap());
                roundedImage.setCircular(true);
                roundedImage.setAntiAlias(true);
                roundedImage.setFilterBitmap(true);
                roundedImage.setDither(true);
                roundedImage.setFilterBitmap(true);

                super.setImageDrawable(roundedImage);
                return;
            } catch (Exception ignore) {
                // not a bitmap drawable: fall back to the original one
            }
        }

        super.setImageDrawable(drawable);
    }
}
