package app.core;

import android.location.Address;

import com.melbevan.cs.util.VehicleAPI;

import java.util.ArrayList;

/**
 * The fields start out null and stay null until a search fills them.
 */
public class SearchResult {
    /* Holder class for the address, station and vehicle information
     * gathered by the search calls.
     */
    public ArrayList<Address>        addresses;
    public ArrayList<ChargeStation>   stations;
    public VehicleAPI.Vehicle             vehicle;
}
