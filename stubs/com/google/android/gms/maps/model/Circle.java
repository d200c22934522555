// Stand-in for Google Play services maps' Circle (com.google.android.gms:play-services-maps, not served here):
// a circle on a GoogleMap, made from CircleOptions; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    private final CircleOptions options;

    public Circle(CircleOptions options, List<Circle> owner) {
        this.owner = owner;
        this.options = options;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public int getFillColor() {
        return options.getFillColor();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public void remove() {
        owner.remove(this);
    }
}
