/*
 * Builds a charge station from a JSON record with nested position and address objects, and always
 * shows the public marker icon. Only id, position, name and address come from the JSON;
 * description, access, cost, cost text and plug counts are fixed values. A JSONException stops
 * parsing and keeps the fields already set.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.melbevan.cs.objects.MFMVehicle;
import com.melbevan.mfm.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EvStation extends ChargeStation {

    public EvStation(JSONObject obj) {
        super();
        try {
            this.plugId = obj.getString("id");
            this.latitude = obj.getJSONObject("position").getDouble("latitude");
            this.longitude = obj.getJSONObject("position").getDouble("longitude");
            this.name = obj.getString("name");
            JSONObject addressJson = obj.getJSONObject("address");
            // Example: streetNumber 12, street Main St, city Springfield and region IL give "12
            // Main St, Springfield IL". With no street number or street the text is one space, so
            // the city follows it with no comma, giving " Springfield IL".
            String streetAndCity = addressJson.optString("streetNumber","") + " "+ addressJson.optString("street");
            if (streetAndCity.trim().isEmpty()) streetAndCity += addressJson.optString("city", "");
            else streetAndCity += ", " + addressJson.optString("city", "");
            this.address = streetAndCity + " " + addressJson.optString("region", "");
            this.description = "No Description Found";
            this.access = AccessType.UNKNOWN;
            this.cost = CostLevel.UNKNOWN;
            this.costDetail = "You get free electicity!";
            this.plugs120v = 13;
            this.plugs240v = 37;
            this.availablePlugs = 3;
        } catch (JSONException e) {
        }
    }

    @Override
    public int markerIcon(MFMVehicle vehicle, boolean selected) {
        return R.drawable.ic_station_public;
    }

    private EvStation(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<EvStation> CREATOR = new Parcelable.Creator() {
        public EvStation createFromParcel(Parcel in) {
            return new EvStation(in);
        }

        public EvStation[] newArray(int size) {
            return new EvStation[size];
        }
    };
}
