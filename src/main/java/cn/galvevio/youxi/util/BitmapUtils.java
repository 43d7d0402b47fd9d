/*
 * Image helpers built on the platform graphics classes. One redraws a Drawable into a new bitmap
 * of a given size. The other decodes an image file with power-of-two subsampling, so that the
 * decoded image stays at least as large as the screen, and falls back to a packaged resource when
 * the file cannot be decoded.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.File;

public class BitmapUtils {

    /**
     * 把图片缩放为 w x h 大小，null 仍返回 null
     */
    public static Drawable zoomDrawable(Drawable drawable, int w, int h) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds are copied and restored after drawing because setBounds changes the caller's
        // drawable itself, and without the restore it would keep the w x h layout.
        Rect oldBounds = new Rect(drawable.getBounds());
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    /**
     * 按屏幕大小采样解码图片文件，解码失败时返回默认资源图片
     */
    public static Bitmap decodeSampledBitmapFromFile(Context context, File file, int defResId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int sampleSize = 1;
        // Doubles the sample size only while one more halving would still leave both sides at
        // least screen-sized. Example: a 4320x7680 image on a 1080x1920 screen goes 1 to 2 to 4,
        // and stops there because 4320/8 = 540 < 1080. When the bounds cannot be read, the out
        // sizes are not positive and the size stays 1.
        while (options.outWidth / (sampleSize * 2) >= dm.widthPixels
                && options.outHeight / (sampleSize * 2) >= dm.heightPixels) {
            sampleSize *= 2;
        }
        // The first decode only filled in outWidth and outHeight. This flag must be cleared, or
        // the second call would again return no pixels.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), defResId);
        }
        return bitmap;
    }
}
