/*
 * Bitmap helpers for the widget: decoding a file, a box blur built from two one-way passes over an
 * int pixel array, and rendering a line of text into a bitmap sized to fit it.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BitmapUtil {

    public static Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * A box blur: each pixel becomes the mean of the (2 × radius + 1)² pixels around it, done as a
     * horizontal then a vertical pass.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // Blurring rows and then columns gives the box mean with 2 × (2r + 1) reads per pixel
        // instead of (2r + 1)². For radius 2 that is 10 reads instead of 25.
        pixels = blurPass(blurPass(pixels, width, height, radius, 1, 0), width, height, radius, 0, 1);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    private static int[] blurPass(int[] in, int width, int height, int radius, int dx, int dy) {
        int[] out = new int[in.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = -radius; k <= radius; k++) {
                    int sx = x + k * dx;
                    int sy = y + k * dy;
                    // Taps past the edge are skipped and n counts only the rest, so edge pixels
                    // average fewer neighbours. k = 0 is always inside, so n is at least 1.
                    if (sx < 0 || sy < 0 || sx >= width || sy >= height) {
                        continue;
                    }
                    int c = in[sy * width + sx];
                    // Unsigned shift, so an alpha of 0xFF gives 255 rather than a negative number.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                // Integer division truncates in each pass. A lone white pixel with radius 2 gives
                // 255 / 5 = 51, then 51 / 5 = 10.
                out[y * width + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }

    /**
     * The text drawn on a bitmap just large enough to hold it.
     */
    public static Bitmap createTextBitmap(Context context, String text, Typeface typeface,
                                          int textSize, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setColor(color);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = (int) Math.ceil(paint.measureText(text));
        int height = (int) Math.ceil(metrics.descent - metrics.ascent);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawing at y = -ascent leaves the font's ascent above the baseline and its descent
        // below, inside the bitmap. An empty string measures 0 wide, and a zero-width bitmap
        // cannot be created.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
