/*
 * Builds a charge station from one JSON location record that groups several stations, and picks
 * its map marker from the access type. The constructor copies the location's own fields and takes
 * the cost level from the first station only. It then walks every station to collect network ids,
 * add up connector counts and count stations flagged available. Enum codes are read as ordinals,
 * so the JSON numbers must match the declaration order of AccessType, CostLevel and Availability.
 * A JSONException stops parsing and keeps the fields already set.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.melbevan.cs.objects.MFMVehicle;
import com.melbevan.mfm.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargingStation extends ChargeStation {

    @Override
    public int markerIcon(MFMVehicle vehicle, boolean selected) {
        // Only RESTRICTED access gets the restricted icon; every other access value shows the
        // public icon, and the vehicle and selected arguments are not used.
        boolean restricted = access == AccessType.RESTRICTED;
        if (restricted) return R.drawable.ic_station_restricted;
        return R.drawable.ic_station_public;
    }

    public ChargingStation(JSONObject obj) {
        super();
        try {
            this.plugId = Integer.toString(obj.getInt("id"));
            this.latitude = obj.getDouble("latitude");
            this.longitude = obj.getDouble("longitude");
            this.name = obj.getString("name");
            this.address = obj.getString("address");
            this.description = obj.getString("description");
            this.access = AccessType.values()[obj.getInt("access")];
            this.hours = obj.getString("hours");
            this.phoneNumber = obj.getString("phone");
            JSONArray array = obj.getJSONArray("stations");
            // An empty stations array throws a JSONException here, so cost, networks and all
            // counts are left unset.
            JSONObject first = (JSONObject) array.get(0);
            this.cost = CostLevel.values()[first.getInt("cost")];
            this.costDetail = obj.optString("cost_description");
            // Counts add up across all stations. Outlets [1,2] and [2] give plugs120v 1 and
            // plugs240v 2. Connector codes other than 1, 2 and 13 are not counted.
            for (int i = 0; i < array.length(); i++) {
                JSONObject station = (JSONObject) array.get(i);
                String network = station.getString("network_id");
                networks.add(network);

                JSONArray plugArray = station.getJSONArray("outlets");
                for (int j = 0; j < plugArray.length(); j++) {
                    JSONObject plug = (JSONObject) plugArray.get(j);
                    int connector = plug.getInt("connector");
                    if (connector == 1) plugs120v++;
                    else if (connector == 2) plugs240v++;
                    else if (connector == 13) dcFastCharge++;
                }

                // availablePlugs counts stations, not outlets: it goes up by one per station whose
                // code maps to AVAILABLE.
                Availability availability = Availability.values()[station.getInt("available")];
                if (availability == Availability.AVAILABLE) availablePlugs++;
            }
        } catch (JSONException e) {
        }
    }

    private ChargingStation(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ChargingStation> CREATOR = new Parcelable.Creator() {
        public ChargingStation createFromParcel(Parcel in) {
            return new ChargingStation(in);
        }

        public ChargingStation[] newArray(int size) {
            return new ChargingStation[size];
        }
    };
}
