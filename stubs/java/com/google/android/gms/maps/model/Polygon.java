// Stand-in for Google Play services maps: a polygon on a GoogleMap that keeps the options it was added with.
package com.google.android.gms.maps.model;

public final class Polygon {
    private final PolygonOptions options;

    public Polygon(PolygonOptions options) {
        this.options = options;
    }

    /** For tests: the points, stroke and fill it was added with. */
    public PolygonOptions getOptions() {
        return options;
    }
}
