// Stand-in for Google Play services maps: a marker image, kept as the drawable resource it comes from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** For tests: the drawable this image was made from. */
    public int getResourceId() {
        return resourceId;
    }
}
