/*
 * Renders a string into an ARGB bitmap sized to its measured width and font height, so text in any
 * typeface can be shown as an image.
 */
package com.brinedor.weather.widget.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class TextBitmapFactory {

    /**
     * Draws the text into a bitmap just big enough for it; size in pixels.
     */
    public static Bitmap createTextBitmap(Context context, String text, Typeface typeface, int size, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setColor(color);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Rounded up so no glyph is clipped, and at least 1 because createBitmap rejects a zero
        // width, as an empty string would give.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, metrics.descent - metrics.ascent);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // ascent is negative, so -ascent is the baseline that puts the font's top at y 0. With
        // ascent -30 and descent 8, the bitmap is 38 high and the text sits on y 30.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
