/*
 * Renders marker bitmaps at xhdpi for a car icon and a station pin. Each badge variant must keep
 * the plain icon's size and change only the pixels in the badge area.
 */
package app.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import app.util.DeviceUtils;

import android.content.Context;
import android.graphics.Bitmap;

import com.melbevan.mfm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class MarkerIconFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MarkerIconFactory factory = new MarkerIconFactory(context);

    /**
     * Truncates the density conversion to whole pixels; at xhdpi one dp is two pixels, so px(24)
     * is 48.
     */
    private int px(int dp) {
        return (int) DeviceUtils.dpToPx(context, dp);
    }

    @Test
    public void carAndPinSizesWithAndWithoutBadge() {
        Bitmap car = factory.createDefaultMarkerIcon(R.drawable.caractivity).getBitmap();
        Bitmap carBadge = factory.createMarkerIcon(R.drawable.caractivity, true).getBitmap();
        Bitmap pin = factory.createMarkerIcon(R.drawable.ic_station_public, false).getBitmap();
        Bitmap pinBadge = factory.createMarkerIcon(R.drawable.ic_station_public, true).getBitmap();
        // 60 pixels is px(30) at xhdpi, so the car is a 30 dp square while the pin is 30 by 40 dp.
        assertEquals(60, car.getWidth());
        assertEquals(px(30), car.getHeight());
        assertEquals(px(30), pin.getWidth());
        assertEquals(px(40), pin.getHeight());
        // Comparing WxH strings checks both dimensions in one assertion and shows both on failure.
        assertEquals(car.getWidth() + "x" + car.getHeight(), carBadge.getWidth() + "x" + carBadge.getHeight());
        assertEquals(pin.getWidth() + "x" + pin.getHeight(), pinBadge.getWidth() + "x" + pinBadge.getHeight());

        // The badge covers 18..30 dp across, from 18 dp down on the car and 25 dp down on the pin.
        assertNotEquals(car.getPixel(px(24), px(24)), carBadge.getPixel(px(24), px(24)));
        // 5 dp from the corner lies outside the badge, so this pixel is unchanged.
        assertEquals(car.getPixel(px(5), px(5)), carBadge.getPixel(px(5), px(5)));
        // x 24 dp lies within the badge's width; y 31 dp falls inside the pin's badge, while the
        // next check at y 20 dp is above it.
        assertNotEquals(pin.getPixel(px(24), px(31)), pinBadge.getPixel(px(24), px(31)));
        assertEquals(pin.getPixel(px(24), px(20)), pinBadge.getPixel(px(24), px(20)));
    }
}
