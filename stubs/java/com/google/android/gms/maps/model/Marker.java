// Stand-in for Google Play services maps: a marker on a GoogleMap that keeps the options it was added with.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private LatLng position;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    /** For tests: what the marker was added with (title, anchor, icon; its first position). */
    public MarkerOptions getOptions() {
        return options;
    }
}
