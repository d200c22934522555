/*
 * Shows points of interest as a paged list of Address objects, each carrying its display data in
 * its extras bundle. Callers fill the public results list and call showResults. showNextBatch
 * moves up to 20 entries into the adapter's backing list and shows a more-results footer while
 * entries remain; tapping the footer button loads the next batch. The adapter draws each row's
 * name, street, distance, nearby-charger text and colored icon, with labels taken from resources
 * for the stored locale. Tapping a row opens POIDetailsActivity with that Address.
 */
package com.melbevan.mfm;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevan.cs.util.CommonUtils;
import com.melbevan.cs.util.Storage;
import com.melbevan.mfm.activities.POIDetailsActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;

public class POIResultListView extends ListView {
    /**
     * The same list object is handed to POIResultAdapter, so rows added through adapter.addAll
     * appear both here and in adapter.addresses.
     */
    public ArrayList<Address> addresses = new ArrayList<Address>();
    /**
     * The rows not yet shown; showNextBatch moves them into the adapter 20 at a time.
     */
    public ArrayList<Address> results = new ArrayList<Address>();

    public POIResultAdapter adapter;
    /**
     * Inflated once in setPOIAdapters, then attached or removed by showNextBatch depending on
     * whether results still holds entries.
     */
    public View footerView;
    public Button moreResultsButton;
    /**
     * Resources for the locale saved in Storage; they supply the more-results label and the
     * nearby-charger text instead of the view's own resources.
     */
    public Resources resources;

    public class POIResultAdapter extends ArrayAdapter<Address> {
        public ArrayList<Address> addresses;

        public POIResultAdapter(Context context, int textViewResourceId,
                ArrayList<Address> addresses) {
            super(context, textViewResourceId, addresses);
            this.addresses = addresses;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A convertView handed in by the list is reused, so every field below must be set or
            // reset for each row or it keeps the old row's content.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.poiresult_template, null);
            }

            Address a = addresses.get(position);

            if (a != null) {
                TextView nameText = (TextView) v.findViewById(R.id.nameText);
                TextView streetText = (TextView) v.findViewById(R.id.streetText);
                TextView distanceText = (TextView) v.findViewById(R.id.distanceText);
                TextView chargeStationText = (TextView) v.findViewById(R.id.chargeStationText);
                ImageView poiIcon = (ImageView) v.findViewById(R.id.poiicon);

                boolean isMetric = false;
                String distanceSuffix = "";

                // With no isMetric extra, isMetric stays false and the suffix stays empty, so
                // distances are converted as non-metric and shown with no unit;
                // "distanceUnitKilometers" gives km, and any other value gives mi.
                if (a.getExtras().containsKey("isMetric")) {
                    String isMetricStr = a.getExtras().getString("isMetric");

                    if (isMetricStr.equals("distanceUnitKilometers")) {
                        isMetric = true;
                        distanceSuffix = "km";
                    }
                    else
                        distanceSuffix = "mi";
                }

                if (nameText != null)
                    nameText.setText(a.getFeatureName());

                if (streetText != null)
                    streetText.setText(a.getAddressLine(0));

                if (distanceText != null) {
                    // For example, a converted distance of 3.14159 with suffix km prints "3.14
                    // km"; a row with no distanceToCar extra shows plain "0.0" with no unit.
                    String str = a.getExtras().containsKey("distanceToCar") ? String.format(
                            "%.2f %s",
                            CommonUtils.distanceConversionForMeters(
                                    a.getExtras().getFloat("distanceToCar"), isMetric),
                            distanceSuffix) : "0.0";
                    distanceText.setText(str);
                }

                if (chargeStationText != null) {
                    if (a.getExtras().containsKey("closestChargeDist")) {
                        Float chargeDistance = CommonUtils
                                .distanceConversionForMeters(a.getExtras().getFloat(
                                        "closestChargeDist"), isMetric);

                        // The localized label is joined to the format pattern, so a label such as
                        // "Nearby" with 1.5 km prints "Nearby: 1.50 km".
                        String str = String.format(
                                resources.getString(R.string.PC_STATION_FINDER_CHG_NEARBY)
                                        + ": %.2f %s",
                                chargeDistance, distanceSuffix);

                        if (a.getExtras().containsKey("poiColor")) {
                            chargeStationText.setBackgroundColor(a.getExtras().getInt("poiColor"));
                        }

                        chargeStationText.setText(str);
                    }
                    else {
                        // The reset is needed because rows are recycled; a reused row would
                        // otherwise keep the previous entry's charger color and text.
                        chargeStationText.setBackgroundColor(0);
                        chargeStationText.setText("");
                    }
                }

                if (poiIcon != null && a.getExtras().containsKey("poiColor")) {
                    int poiColor = a.getExtras().getInt("poiColor");
                    AssetManager am = getContext().getAssets();
                    String filename = "";

                    // The Color constants are compile-time ints, so they work as case labels; only
                    // green, red and yellow map to an asset, and any other color leaves the icon
                    // unchanged.
                    switch (poiColor) {
                    case Color.GREEN:
                        filename = "www/webapp/etc/designs/mfm-wcm/mobile/media/images/icons/icon-POI-"
                                + "green-half" + ".png";
                        break;
                    case Color.RED:
                        filename = "www/webapp/etc/designs/mfm-wcm/mobile/media/images/icons/icon-POI-"
                                + "red-half" + ".png";
                        break;
                    case Color.YELLOW:
                        filename = "www/webapp/etc/designs/mfm-wcm/mobile/media/images/icons/icon-POI-"
                                + "yellow-half" + ".png";
                        break;
                    default:
                        filename = "";
                        break;
                    }

                    if (!filename.equals("")) {
                        try {
                            // The asset is decoded each time the row is drawn; if the open fails,
                            // the error is printed and the icon is left as it was.
                            InputStream is = am.open(filename);
                            Bitmap img = BitmapFactory.decodeStream(is);
                            poiIcon.setImageBitmap(img);
                            is.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return v;
        }
    }

    public POIResultListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The locale comes from Storage, which falls back to en_US; resources must be built here
        // because the footer label and row text read them later.
        Storage storage = new Storage(getContext());
        String locale = storage.getLocale();
        resources = CommonUtils.getLocalizedResources(locale, getResources());

        // Set up POI adapters
        setPOIAdapters(getContext());
    }

    // Moves up to 20 pending addresses into the adapter and shows the "more" footer while any remain
    public final void showNextBatch() {
        // For example, 45 pending entries are shown over three calls as 20, 20 and then 5; after
        // the third call results is empty and the footer is removed.
        ArrayList<Address> addr = new ArrayList<Address>();

        if (results.size() >= 20) {
            addr = new ArrayList<Address>(results.subList(0, 20));
            // removeAll drops every entry of results that equals one in the batch, so a duplicate
            // that appears later in results leaves along with it.
            results.removeAll(addr);
        }
        else if (results.size() > 0) {
            addr = new ArrayList<Address>(results.subList(0, results.size()));
            results.clear();
        }

        if (!addr.isEmpty()) {
            adapter.addAll(addr);
        }

        adapter.notifyDataSetChanged();

        // The getFooterViewsCount check stops the footer and its listener from being added again
        // on later batches; ListView's view lookup also searches footer views, so the button is
        // found right after adding it.
        if (results.size() > 0 && getFooterViewsCount() == 0) {
            addFooterView(footerView);
            moreResultsButton = (Button)findViewById(R.id.moreResults);
            moreResultsButton.setText(resources.getString(R.string.STATION_FINDER_MORE_RESULTS));
            moreResultsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMoreClicked(POIResultListView.this);
                }
            });
        }
        else if (results.size() == 0 && getFooterViewsCount() > 0) {
            removeFooterView(footerView);
        }
    }

    /**
     * Shows the first batch of results.
     */
    public void showResults() {
        // Shows only the first 20; results must already be filled, or the call just refreshes an
        // empty list.
        showNextBatch();
    }

    private void setPOIAdapters(Context context) {
        adapter = new POIResultAdapter(context, R.layout.poiresult_template,
                addresses);

        setAdapter(adapter);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and kept detached until showNextBatch finds more entries
        // waiting.
        footerView = inflater.inflate(R.layout.more_results_button, null);

        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Address addr = null;
                // A position past the list, such as the footer row, has no place to open.
                if(position < adapter.addresses.size()){
                    addr = adapter.addresses.get(position);
                }
                if (addr == null) {
                    return;
                }
                // The Address is passed as a Parcelable extra keyed by the activity's class name.
                Intent intent = new Intent(getContext(), POIDetailsActivity.class);
                intent.putExtra(POIDetailsActivity.class.getName(), addr);
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * This is the single path from the footer button to showNextBatch.
     */
    public static void onMoreClicked(POIResultListView poiResultListView) {
        poiResultListView.showNextBatch();
    }

    /**
     * Sorts nearest first by distanceToCar; if either address lacks that extra, the pair compares
     * as equal. For example, 120.5 against 80.0 gives 1, so the 80.0 entry comes first.
     */
    public class DistanceComparator implements Comparator<Address> {
        @Override
        public int compare(Address addressA, Address addressB) {
            float retVal = 0;

            if (addressA.getExtras().containsKey("distanceToCar")
                    && addressB.getExtras().containsKey("distanceToCar")) {
                float a = addressA.getExtras().getFloat("distanceToCar");
                float b = addressB.getExtras().getFloat("distanceToCar");

                if (a != b) {
                    retVal = (a > b) ? 1 : -1;
                }
            }

            // retVal only ever holds 1, -1 or 0, so the cast to int loses nothing.
            return (int) retVal;
        }

        /**
         * Reports this comparator as unequal to every object, including itself.
         */
        @Override
        public boolean equals(Object other) {
            return false;
        }

    }
}
