// Stand-in for Google Play services maps: a map without tiles that keeps its markers, polygons, circles, camera and listeners.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_HYBRID = 4;

    private final MapFragment fragment;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private int mapType = 1; // normal, until setMapType
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** The region the view shows around the camera target; tilt and bearing are not taken into account. */
    public Projection getProjection() {
        View view = fragment.getView();
        double halfWidth = 0, halfHeight = 0;
        if (view != null) {
            // At zoom z the whole world is 256 * 2^z dp wide.
            double degreesPerDp = 360 / (256 * Math.pow(2, camera.zoom));
            float density = view.getResources().getDisplayMetrics().density;
            halfWidth = view.getWidth() / density / 2 * degreesPerDp;
            halfHeight = view.getHeight() / density / 2 * degreesPerDp * Math.cos(Math.toRadians(camera.target.latitude));
        }
        LatLng t = camera.target;
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(t.latitude - halfHeight, t.longitude - halfWidth),
                new LatLng(t.latitude + halfHeight, t.longitude + halfWidth))));
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Where Marker.showInfoWindow lands: the map shows one window at a time, built by the adapter. */
    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        infoWindow = null;
        if (infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindow == null) {
                infoWindow = infoWindowAdapter.getInfoContents(marker);
            }
        }
    }

    /** For tests: the markers added so far, in order. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** For tests: the polygons added so far, in order. */
    public List<Polygon> getPolygons() {
        return polygons;
    }

    /** For tests: the circles added so far, in order. */
    public List<Circle> getCircles() {
        return circles;
    }

    /** For tests: the view of the info window shown now, or null. */
    public View getInfoWindow() {
        return infoWindow;
    }

    /** For tests: a tap on the info window shown now, as the user makes it. */
    public void clickInfoWindow() {
        if (infoWindowMarker == null) {
            throw new IllegalStateException("no info window is shown");
        }
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }
}
