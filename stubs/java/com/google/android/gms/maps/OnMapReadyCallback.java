// Stand-in for Google Play services maps: the callback that MapFragment.getMapAsync hands its map to.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
