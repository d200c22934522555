/*
 * Builds map marker icons from drawables. The car drawable is rendered at 30 by 30 and any other
 * at 30 by 40. When fastCharge is set, the pin is copied onto a new bitmap of the same size and
 * config, and a 12 by 12 fast-charge badge is drawn over it.
 */
package app.ui.map;

import app.util.DeviceUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.melbevan.mfm.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class MarkerIconFactory {
    public Context context;

    public MarkerIconFactory(Context context) {
        this.context = context;
    }

    public BitmapDescriptor createDefaultMarkerIcon(int drawableId) {
        return createMarkerIcon(drawableId, false);
    }

    public BitmapDescriptor createMarkerIcon(int drawableId, boolean fastCharge) {
        boolean isCar;
        int badgeTop;
        Bitmap pin;
        // Only this one drawable is treated as the car; every other id gets the taller pin size
        // and badge offset.
        if (drawableId == R.drawable.caractivity) {
            isCar = true;
        } else {
            isCar = false;
        }
        if (isCar) {
            pin = DeviceUtils.drawableBitmap(this.context, drawableId, 30, 30);
        } else {
            pin = DeviceUtils.drawableBitmap(this.context, drawableId, 30, 40);
        }
        Bitmap result = pin;
        if (fastCharge) {
            Bitmap badge = DeviceUtils.drawableBitmap(this.context, R.drawable.ic_fast_charge, 12, 12);
            if (isCar) {
                badgeTop = 18;
            } else {
                badgeTop = 25;
            }
            // Draw the fast-charge badge over a copy of the pin
            result = Bitmap.createBitmap(pin.getWidth(), pin.getHeight(), pin.getConfig());
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(pin, 0.0F, 0.0F, null);
            // The offsets are converted from dp. A non-car pin gets its badge at (18, 25) dp, near
            // the bottom of its 40-unit height; the car gets it at (18, 18).
            canvas.drawBitmap(badge, (int) DeviceUtils.dpToPx(this.context, 18), (int) DeviceUtils.dpToPx(this.context, badgeTop), null);
        }
        return BitmapDescriptorFactory.fromBitmap(result);
    }
}
