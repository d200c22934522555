/*
 * Intercepts the map's my-location button. When location mode is on, it returns false so the map
 * does its default recentering. Otherwise it shows a toast and returns true, which consumes the
 * click.
 */
package app.core.ui;

import android.widget.Toast;

import com.melbevan.mfm.R;
import com.melbevan.mfm.activities.StationFinderActivity;
import com.google.android.gms.maps.GoogleMap;

public class StationFinderLocationListener implements GoogleMap.OnMyLocationButtonClickListener {
    public final StationFinderActivity activity;

    public StationFinderLocationListener(StationFinderActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        if (StationFinderActivity.isLocationModeOn(this.activity.context))
            return false;
        Toast.makeText(this.activity.context, R.string.ANTXTERR12, Toast.LENGTH_SHORT).show();
        return true;
    }
}
