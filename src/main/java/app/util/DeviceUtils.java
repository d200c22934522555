package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;

/**
 * The app's drawing and device helpers: sizes are given in dp.
 */
public class DeviceUtils {

    /** The drawable drawn into a bitmap of widthDp by heightDp. */
    public static Bitmap drawableBitmap(Context context, int drawableId, int widthDp, int heightDp) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap((int) dpToPx(context, widthDp), (int) dpToPx(context, heightDp), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** dp in pixels on this device. */
    public static float dpToPx(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The battery drawable at its own size, with colorId drawn over it from the left up to fraction (0 to 1) of
     * its inside, insetDp in from its outline.
     */
    public static Bitmap batteryLevelBitmap(Context context, int drawableId, int colorId, int insetDp, float fraction) {
        Drawable battery = ContextCompat.getDrawable(context, drawableId);
        int width = battery.getIntrinsicWidth() > 0 ? battery.getIntrinsicWidth() : (int) dpToPx(context, 24);
        int height = battery.getIntrinsicHeight() > 0 ? battery.getIntrinsicHeight() : (int) dpToPx(context, 12);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float inset = dpToPx(context, insetDp);
        float level = Math.max(0f, Math.min(1f, fraction));
        battery.setBounds(0, 0, width, height);
        battery.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, colorId));
        canvas.drawRect(new RectF(inset, inset, inset + (width - 2 * inset) * level, height - inset), paint);
        return bitmap;
    }

    /** Whether biometric authentication can be used on this device now. */
    public static boolean isBiometricAvailable(Context context) {
        return BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }
}
