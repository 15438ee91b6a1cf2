// Tests of the map (job S7) and its rules: the marker colour by state, the distance gate on the info window.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * Each test builds MapActivity through open(), so the shop states, the reach radius and the own
 * fix are stored before the activity starts; the assertions then read the Google Maps objects the
 * activity added.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * The three arguments go, in order, to ShopsActivityTest.shops as the states of shops 101, 102
     * and 103. The second test shows "order" giving a green flag, "edited" a blue flag and the
     * empty string a red flag. The show_distance value of 500 becomes the reach circle's radius,
     * and the fix becomes its centre.
     */
    private MapActivity open(String f101, String f102, String f103) {
        ShopsActivityTest.shops(ShopsActivityTest.login("show_distance", "500"), f101, f102, f103);
        ShopsActivityTest.fix(47.9186, 106.9176, 0);
        MapActivity a = Robolectric.buildActivity(MapActivity.class).setup().get();
        ShopsActivityTest.idle(0);
        return a;
    }

    /**
     * Linear search by title that returns null when no marker matches; equals is called on each
     * marker's title, so every marker must have one.
     */
    private static Marker marker(GoogleMap m, String title) {
        for (Marker k : m.getMarkers()) if (k.getOptions().getTitle().equals(title)) return k;
        return null;
    }

    @Test
    public void mapShowsShopsPlanAndOwnReachAndSearchOpensAShop() {
        MapActivity a = open("", "edited", "");
        GoogleMap m = a.map;
        // One marker is drawn per stored shop, so three shops give three markers.
        assertEquals(3, m.getMarkers().size());
        // The plan area is a four-point polygon, and only the latitude of its first corner is
        // checked.
        assertEquals(4, m.getPolygons().get(0).getOptions().getPoints().size());
        assertEquals(47.917, m.getPolygons().get(0).getOptions().getPoints().get(0).latitude, 1e-9);
        CircleOptions reach = m.getCircles().get(0).getOptions();
        // The radius is the show_distance value given at login, and the centre is the fix set in
        // open().
        assertEquals(500, reach.getRadius(), 0);
        assertEquals(47.9186, reach.getCenter().latitude, 1e-9);

        AutoCompleteTextView box = a.findViewById(R.id.MapSearchBox);
        box.setText("sansar");
        // The suggestions are filtered asynchronously, so the test polls for up to 5 s until
        // exactly one entry matches "sansar".
        TestSupport.waitFor(() -> box.getAdapter().getCount() == 1, 5000);
        // A ListView holding the box's adapter gives the click listener a parent from which it can
        // read suggestion 0, as the dropdown would.
        ListView suggestions = new ListView(a);
        suggestions.setAdapter(box.getAdapter());
        box.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        // Picking the suggestion moves the camera onto shop 102 and opens its info window, which
        // shows the shop name and a distance ending in "м".
        assertEquals(47.9201, m.getCameraPosition().target.latitude, 1e-9);
        assertEquals("Sansar Market", ((TextView) m.getInfoWindow().findViewById(R.id.txt_shop_name)).getText().toString());
        assertTrue(((TextView) m.getInfoWindow().findViewById(R.id.lbl_distance)).getText().toString().endsWith("м"));

        // ~0.9 km away but edited, so it opens.
        m.clickInfoWindow();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("102", i.getStringExtra("shop_id"));
    }

    @Test
    public void markersAreColouredByStateAndAFarShopWithoutActivityStaysClosed() {
        MapActivity a = open("order", "edited", "");
        Map<String, Integer> icons = new HashMap<>();
        for (Marker k : a.map.getMarkers()) icons.put(k.getOptions().getTitle(), k.getOptions().getIcon().getResourceId());
        // Icons are matched through the marker titles of shops 101, 102 and 103, whose states are
        // "order", "edited" and "".
        assertEquals(R.drawable.flag_green, (int) icons.get("Nomin Shop"));
        assertEquals(R.drawable.flag_blue, (int) icons.get("Sansar Market"));
        assertEquals(R.drawable.flag_red, (int) icons.get("Own Store"));

        // Shop 103 has the empty state, so a click on its info window starts nothing and shows
        // shop_enter_disabled. Shop 101, in state "order", then opens ShopActivity with its id.
        marker(a.map, "Own Store").showInfoWindow();
        a.map.clickInfoWindow();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.shop_enter_disabled), ShadowToast.getTextOfLatestToast());
        marker(a.map, "Nomin Shop").showInfoWindow();
        a.map.clickInfoWindow();
        assertEquals("101", shadowOf(a).getNextStartedActivity().getStringExtra("shop_id"));
    }
}
