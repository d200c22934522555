/*
 * Holds one charging station's location, description, access, cost and plug counts, and passes it
 * between components as a Parcelable. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, with enums carried as ordinals, so the two must change together.
 * Subclasses supply the map marker icon, and equality and hashing depend only on the name and the
 * coordinates.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.melbevan.cs.objects.MFMVehicle;

import java.util.ArrayList;

public abstract class ChargeStation implements Parcelable {

    /**
     * Enum ordinals are written into parcels, so reordering or inserting constants changes how
     * parcelled values read back. Index 0, UNKNOWN, is the default.
     */
    public enum AccessType {
        UNKNOWN,
        PUBLIC,
        RESTRICTED,
        RESIDENTIAL
    }

    public enum Availability {
        UNKNOWN,
        AVAILABLE,
        IN_USE,
        OFFLINE
    }

    public enum CostLevel {
        UNKNOWN,
        FREE,
        FEE
    }

    public String plugId;
    public Double longitude, latitude;
    public String name, address, description;
    public AccessType access;
    public CostLevel cost;
    public String costDetail;
    public int plugs120v, plugs240v, dcFastCharge, availablePlugs;
    public String hours;
    public String phoneNumber;
    /**
     * Initialized here so the Parcel constructor has lists for readStringList to fill.
     */
    public ArrayList<String> amenities = new ArrayList<String>();
    public ArrayList<String> networks = new ArrayList<String>();

    /**
     * Defaults are plugId "0", coordinates 0.0, empty strings, zero plug counts and UNKNOWN, the
     * first constant, for each enum.
     */
    public ChargeStation() {
        plugId = "0";

        longitude = latitude = 0.0;
        name = "";
        address = "";
        description = "";
        access = AccessType.values()[0];
        cost = CostLevel.values()[0];
        costDetail = "";
        plugs120v = plugs240v = dcFastCharge = availablePlugs = 0;
        hours = "";
        phoneNumber = "";

        amenities = new ArrayList<String>();
        networks = new ArrayList<String>();
    }

    /**
     * An ordinal outside an enum's range throws ArrayIndexOutOfBoundsException.
     */
    public ChargeStation(Parcel in) {
        plugId = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        name = in.readString();
        address = in.readString();
        description = in.readString();
        access = AccessType.values()[in.readInt()];
        cost = CostLevel.values()[in.readInt()];
        costDetail = in.readString();
        plugs120v = in.readInt();
        plugs240v = in.readInt();
        dcFastCharge = in.readInt();
        availablePlugs = in.readInt();
        hours = in.readString();
        phoneNumber = in.readString();
        in.readStringList(amenities);
        in.readStringList(networks);
    }

    /**
     * Subclasses return the marker icon as an int, chosen from the vehicle and whether the station
     * is selected.
     */
    public abstract int markerIcon(MFMVehicle vehicle, boolean selected);

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Stations are equal when the name and both coordinates match exactly; plugId and all other
     * fields are ignored. The other station's name must not be null.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChargeStation)) return false;
        ChargeStation other = (ChargeStation) o;
        return (other.name.equals(this.name))
                && (other.getLongitude() == this.longitude)
                && (other.getLatitude() == this.latitude);
    }

    /**
     * Hashes the same three fields that equals compares, so equal stations produce equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return java.util.Objects.hash(name, latitude, longitude);
    }

    /**
     * Builds a multi-line summary that leaves out amenities and networks, with no newline after
     * the last line.
     */
    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();
        output.append("Plug Id:").append(plugId).append('\n');
        output.append("Name:").append(name).append('\n');
        output.append("Address:").append(address).append('\n');
        output.append("Phone Number:").append(phoneNumber).append('\n');
        output.append("Description:").append(description).append('\n');
        output.append("Lat:").append(latitude).append(" Long:").append(longitude).append('\n');
        output.append("Access:").append(access).append('\n');
        output.append("Available Plugs:").append(availablePlugs).append('\n');
        output.append("Hours:").append(hours).append('\n');
        output.append("Cost:").append(cost).append(":")
                .append(costDetail).append('\n');
        output.append("120v:").append(plugs120v).append(" 240v:").append(plugs240v).append('\n');
        output.append("DC fast charge:").append(dcFastCharge);
        return output.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the format the Parcel constructor reads: latitude before longitude, enums as
     * ordinals, and the two string lists last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(plugId);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(description);
        dest.writeInt(access.ordinal());
        dest.writeInt(cost.ordinal());
        dest.writeString(costDetail);
        dest.writeInt(plugs120v);
        dest.writeInt(plugs240v);
        dest.writeInt(dcFastCharge);
        dest.writeInt(availablePlugs);
        dest.writeString(hours);
        dest.writeString(phoneNumber);
        dest.writeStringList(amenities);
        dest.writeStringList(networks);
    }
}
