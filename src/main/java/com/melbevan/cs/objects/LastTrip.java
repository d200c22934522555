/*
 * Holds the figures of one driving trip read from a JSON object with lower-case keys. Dates and
 * unit labels stay text, and every number goes through parseFloat so that it ends up finite.
 * toJsonObj writes the fields back under the same keys the constructor reads, so its output can be
 * passed to the constructor again, with the numbers now stored as JSON numbers instead of strings.
 */
package com.melbevan.cs.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LastTrip {
    public static final String TAG = LastTrip.class.toString();

    /**
     * Read from and written to the regenpct key.
     */
    public float brakeScore;
    /**
     * Kept as given under beginsoc, with no scaling to a fraction.
     */
    public float beginChargePercent;
    public float consumedGas;
    public float consumedKwh;
    /**
     * Raw text of eventdate, empty when the key is missing.
     */
    public String eventDate;
    public float regenDist;
    public float endChargePercent;
    public float totalDist;
    public float evDist;
    public float tripEfficiency;
    public String tripEfficiencyUnits;
    public float drivingScore;
    public String drivingScoreUnits;


    /**
     * Dates and unit labels read as empty text when their keys are missing.
     */
    public LastTrip(JSONObject jsonObject) {
        eventDate = jsonObject.optString( "eventdate");
        // Every numeric key defaults to "0" when absent, and text that does not parse, or parses
        // to NaN or infinity, falls back to 0. A numeric field is therefore never left unset by
        // bad input.
        beginChargePercent = parseFloat(jsonObject.optString("beginsoc", "0"), 0);
        endChargePercent  = parseFloat(jsonObject.optString("endsoc", "0"), 0);
        // Distances and energy values are stored in whatever units the source sent; only
        // efficiency and driving score carry a unit label.
        totalDist = parseFloat(jsonObject.optString("distance", "0"), 0);
        evDist = parseFloat(jsonObject.optString("evtripdist", "0"), 0);
        consumedGas = parseFloat(jsonObject.optString("energyconsumedl", "0"), 0);
        consumedKwh = parseFloat(jsonObject.optString("energyconsumedkwh", "0"), 0);
        tripEfficiency = parseFloat(jsonObject.optString("efficiency", "0"), 0);
        tripEfficiencyUnits = jsonObject.optString("efficiencyuom");
        regenDist = parseFloat(jsonObject.optString( "regendist", "0"), 0);
        brakeScore = parseFloat(jsonObject.optString("regenpct", "0"), 0);
        drivingScore = parseFloat(jsonObject.optString("drivingscore", "0"), 0);
        drivingScoreUnits = jsonObject.optString("drivingscoreuom");
    }

    /**
     * Unlike a bare Float.parseFloat, this also refuses "NaN" and "Infinity", which parse without
     * error; e.g. "Infinity" gives def, "abc" gives def and "3.5" gives 3.5.
     */
    private float parseFloat(String text, float def) {
        try {
            float value = Float.parseFloat(text);
            if (!Float.isNaN(value) && !Float.isInfinite(value)) {
                def = value;
            }
        } catch (NumberFormatException e) {
            // def is returned unchanged.
        }
        return def;
    }

    public float getBeginChargePercent() {
        return beginChargePercent;
    }


    public float getBrakeScore() {
        return brakeScore;
    }

    public float getConsumedGas() {
        return consumedGas;
    }

    public float getConsumedKwh() {
        return consumedKwh;
    }

    public float getDrivingScore() {
        return drivingScore;
    }

    public String getDrivingScoreUnits() {
        return drivingScoreUnits;
    }

    public float getEndChargePercent() {
        return endChargePercent;
    }

    public float getEvDist() {
        return evDist;
    }

    public String getEventDate() {
        return eventDate;
    }

    public float getRegenDist() {
        return regenDist;
    }


    public float getTotalDist() {
        return totalDist;
    }

    public float getTripEfficiency() {
        return tripEfficiency;
    }

    public String getTripEfficiencyUnits() {
        return tripEfficiencyUnits;
    }

    /**
     * put widens each float to double, which prints with more digits; e.g. 0.1f is stored as
     * 0.10000000149011612, and reading it back through parseFloat still yields 0.1f.
     */
    public JSONObject toJsonObj() {
        try {
            JSONObject obj =  new JSONObject();
            obj.put("eventdate", eventDate);
            obj.put("beginsoc", beginChargePercent);
            obj.put("endsoc", endChargePercent);
            obj.put("distance", totalDist);
            obj.put("evtripdist", evDist);
            obj.put("energyconsumedl", consumedGas);
            obj.put("energyconsumedkwh", consumedKwh);
            obj.put("efficiency", tripEfficiency);
            obj.put("efficiencyuom", tripEfficiencyUnits);
            obj.put("regendist", regenDist);
            obj.put("regenpct", brakeScore);
            obj.put("drivingscore", drivingScore);
            obj.put("drivingscoreuom", drivingScoreUnits);
            return obj;
        } catch (JSONException e) {
        }

        // Reached when put throws. JSONObject rejects NaN and infinite numbers, which parseFloat
        // keeps out of the fields.
        return null;
    }

    @Override
    public String toString() {
        // Single-line form with the text fields in single quotes.
        return "LastTrip{" +
                "eventDate='" + eventDate + '\'' +
                ", beginChargePercent=" + beginChargePercent +
                ", endChargePercent=" + endChargePercent +
                ", totalDist=" + totalDist +
                ", evDist=" + evDist +
                ", consumedGas=" + consumedGas +
                ", consumedKwh=" + consumedKwh +
                ", tripEfficiency=" + tripEfficiency +
                ", tripEfficiencyUnits='" + tripEfficiencyUnits + '\'' +
                ", regenDist=" + regenDist +
                ", brakeScore=" + brakeScore +
                ", drivingScore=" + drivingScore +
                ", drivingScoreUnits='" + drivingScoreUnits + '\'' +
                '}';
    }


}
