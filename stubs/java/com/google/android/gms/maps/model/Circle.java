// Stand-in for Google Play services maps: a circle on a GoogleMap that keeps the options it was added with.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    /** For tests: the centre, radius and colours it was added with. */
    public CircleOptions getOptions() {
        return options;
    }
}
