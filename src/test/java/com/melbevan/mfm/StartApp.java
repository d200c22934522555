package com.melbevan.mfm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.core.PlaceSearch;

import com.melbevan.cs.util.FordAPI;
import com.melbevan.cs.util.Storage;
import com.melbevan.mfm.activities.StationFinderActivity;
import com.melbevan.stubs.AndroidKeyStoreProvider;
import com.melbevan.stubs.MonitoringServer;
import com.melbevan.stubs.PlaceSearchServer;
import com.melbevan.stubs.StationFeedServer;
import com.melbevan.stubs.VehicleServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test; surefire leaves it out of the normal run):
 *
 *     mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *
 * Starts the stand-in servers on loopback and points the app at them, then, as Android would, the
 * manifest's application (FordApplication) and its launcher activity (CordovaApp), and any screen
 * that one opens (the PIN check when a PIN is stored). Prints the screen shown and its visible
 * texts and saves a picture of its window in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        VehicleServer vehicles = VehicleServer.start();
        PlaceSearchServer places = PlaceSearchServer.start();
        StationFeedServer stations = StationFeedServer.start();
        MonitoringServer monitoring = MonitoringServer.start(MonitoringServer.ACTIVE);
        try {
            new Storage(app).setRemoteAddress(vehicles.address());
            FordAPI.setRemoteAddress(vehicles.address());
            PlaceSearch.host = places.address();
            StationFinderActivity.STATION_FEED_URL = stations.url();
            // the package manager hands out copies: the installed package's own meta-data is changed
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString("UEMURL", monitoring.url());

            Activity screen = Robolectric.buildActivity(CordovaApp.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) {
                    continue; // the system's own screens (the permission request)
                }
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            }

            System.out.println("Application: " + app.getClass().getName());
            System.out.println("Screen: " + screen.getClass().getName());
            View decor = screen.getWindow().getDecorView();
            print(decor);
            File png = new File("target/screen.png");
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath() + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
        } finally {
            vehicles.stop();
            places.stop();
            stations.stop();
            monitoring.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("  web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
