/*
 * Background service that takes location updates from the network and GPS providers and stores
 * good fixes for the rest of the app. A fix that does not come from a mock provider and has
 * accuracy under 50 metres is written to shared preferences as latitude and longitude scaled by
 * one million plus its time, and a broadcast on the main action then announces it. onStartCommand
 * registers a receiver for the tracker action and calls getLocation, which registers this service
 * as the listener; onDestroy removes both.
 */
package mn.btgt.manager;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

public class MyLocation extends Service implements LocationListener {
    private Context context;
    /**
     * These three flags are set by getLocation from the provider states.
     */
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean canGetLocation = false;
    /**
     * Holds the last known fix of the last enabled provider queried in getLocation.
     */
    Location lastKnownLocation;
    protected LocationManager locationManager;
    /**
     * Kept so exitBR can unregister the receiver that onStartCommand registered.
     */
    private BroadcastReceiver mReceiver;

    public MyLocation() {
        super.onCreate();
        Log.d("MyLocation", "CREATE class");
    }

    /**
     * Unregistering a receiver that is not registered throws, and any such exception is ignored
     * here.
     */
    private void exitBR() {
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // context must be set before getLocation, which uses it to reach the location service.
        context = this.getApplicationContext();
        IntentFilter intentFilter = new IntentFilter("mn.btgt.manager.TRACKER");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // VALUE defaults to 0; the switch has only a default branch, so a received
                // broadcast is only logged.
                int value = intent.getIntExtra("VALUE", 0);
                Log.d("tracker log", "MyLocation BroadcastReceiver onReceive : " + value);
                switch (value) {
                    default:
                        break;
                }
            }
        };
        registerReceiver(mReceiver, intentFilter);


        getLocation();
        Log.d("MyLocation", "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("MyLocation", "called  onBind");
        // Binding is not supported, so the service can be used only through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("MyLocation", "called  onLocationChanged : " + location.getProvider());

        if (location != null) {
            boolean isfake = false;
            // isFromMockProvider exists from API 18; on older systems every fix counts as real.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                isfake = location.isFromMockProvider();
            Log.d("LOCC", "accuracy: " + location.getAccuracy());
            if (isfake) {
                toast(getString(R.string.gps_fake));
            } else {
                // getAccuracy is in metres; fixes with accuracy of 50 or more only raise a toast.
                if (location.getAccuracy() < 50) {
                    SharedPreferences sharedPrefs = getSharedPreferences("manager_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    // Example: latitude 12.345678 is stored as 12345678 and -1.5 as -1500000; the
                    // long cast truncates toward zero, so digits beyond six places are dropped.
                    editor.putLong("mylocation_lat", (long) (location.getLatitude() * 1000000));
                    editor.putLong("mylocation_lng", (long) (location.getLongitude() * 1000000));
                    // The stored time is the fix time in milliseconds, not the time of storing.
                    editor.putLong("mylocation_time", location.getTime());
                    // commit writes synchronously, so the values are stored before the broadcast
                    // goes out.
                    editor.commit();
                    Intent i = new Intent("mn.btgt.manager.MAIN");
                    // VALUE is set to 10001; the coordinates travel in preferences, not in the
                    // intent.
                    i.putExtra("VALUE", 10001);
                    sendBroadcast(i);
                } else
                    toast(getString(R.string.low_gps_signal));
            }
        }

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        Log.d("MyLocation", "called  onStatusChanged : " + s);
    }

    @Override
    public void onProviderEnabled(String s) {
        Log.d("MyLocation", "called  onProviderEnabled : " + s);
    }

    @Override
    public void onProviderDisabled(String s) {
        Log.d("MyLocation", "called  onProviderDisabled : " + s);
    }

    private void toast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy() {
        exitBR();
        // Stops the callbacks that getLocation registered for both providers.
        if (locationManager != null) locationManager.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * Registers this service for updates from each enabled provider, at most every 5000 ms and 5
     * metres, and records the last known fix; it returns silently when neither fine nor coarse
     * location permission is granted.
     */
    public void getLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {

            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // When both providers are off, no updates are registered and the flags stay false.
            if (isGPSEnabled || isNetworkEnabled) {
                canGetLocation = true;

                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            5000, 5f, this);
                    Log.d("Network", "Network");
                    if (locationManager != null) {
                        lastKnownLocation = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }

                // GPS is handled after network, so when both are enabled lastKnownLocation ends up with
                // GPS's last known location, which may be null.
                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            5000, 5f, this);
                    Log.d("Network", "Network");
                    if (locationManager != null) {
                        lastKnownLocation = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }

            }

        } catch (Exception e) {
            // Exceptions from the location manager are printed and swallowed, leaving the service
            // running without updates.
            e.printStackTrace();
        }

    }
}
