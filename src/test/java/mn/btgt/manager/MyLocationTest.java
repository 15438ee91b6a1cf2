// Tests of the location service (job G1): started by the app, a good fix reaches the prefs and the broadcast, a mock or weak fix is warned.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test grants fine location, enables the GPS provider and logs in before MyLocation receives
 * fixes through the shadow LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {
    Application app;
    LocationManager lm;

    @Before
    public void gps() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShopsActivityTest.login();
    }

    /**
     * Builds a GPS fix at the given latitude with a fixed longitude and time. Its elapsed-realtime
     * is set to the current clock, and idle(6000) runs after the fix is simulated.
     */
    private void send(double lat, double accuracy, boolean mock) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(106.9176);
        l.setAccuracy((float) accuracy);
        l.setTime(1700000000000L);
        l.setMock(mock);
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        ShopsActivityTest.idle(6000);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("manager_preferences", 0);
    }

    /**
     * Returns true only when some broadcast had action mn.btgt.manager.MAIN and VALUE 10001.
     */
    private boolean broadcast() {
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("mn.btgt.manager.MAIN".equals(i.getAction()) && i.getIntExtra("VALUE", 0) == 10001) return true;
        return false;
    }

    @Test
    public void theShopListStartsItAndAGoodFixReachesThePrefsAndTheBroadcast() {
        Robolectric.buildActivity(ShopsActivity.class).setup();
        // Setting up ShopsActivity is what starts MyLocation. The service is then built from that
        // exact intent and given one start command.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyLocation.class.getName(), started.getComponent().getClassName());
        ServiceController<MyLocation> service = Robolectric.buildService(MyLocation.class, started).create().startCommand(0, 1);

        send(47.9185, 10, false);
        // Coordinates are stored as longs in millionths of a degree, so 47.9185 gives 47918500 and
        // 106.9176 gives 106917600. The fix time is stored as given.
        assertEquals(47918500, prefs().getLong("mylocation_lat", 0));
        assertEquals(106917600, prefs().getLong("mylocation_lng", 0));
        assertEquals(1700000000000L, prefs().getLong("mylocation_time", 0));
        assertTrue(broadcast());

        // Stopped, it no longer listens.
        service.destroy();
        // Destroying the service must remove every location listener it registered.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aMockOrWeakFixIsWarnedAndNotStored() {
        Robolectric.buildService(MyLocation.class).create().startCommand(0, 1);
        // With accuracy 10, this fix differs from the stored one in the first test only by its
        // mock flag, so the flag alone brings gps_fake.
        send(47.9185, 10, true);
        assertEquals(app.getString(R.string.gps_fake), ShadowToast.getTextOfLatestToast());
        // A real fix with accuracy 80 brings low_gps_signal. Neither fix reaches the prefs or the
        // broadcast.
        send(47.9285, 80, false);
        assertEquals(app.getString(R.string.low_gps_signal), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("mylocation_lat"));
        assertFalse(broadcast());
    }
}
