/*
 * Gates the map's my-location button on the activity's locationEnabled flag. Returning false lets
 * the map recenter. Returning true after the toast consumes the click.
 */
package app.core.ui;

import android.widget.Toast;

import com.melbevan.mfm.R;
import com.melbevan.mfm.activities.VehicleLocatorActivity;
import com.google.android.gms.maps.GoogleMap;

public class VehicleLocatorLocationListener implements GoogleMap.OnMyLocationButtonClickListener {
    public final VehicleLocatorActivity activity;

    public VehicleLocatorLocationListener(VehicleLocatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        if (this.activity.locationEnabled)
            return false;
        Toast.makeText(this.activity.context, R.string.ANTXTERR12, Toast.LENGTH_SHORT).show();
        return true;
    }
}
