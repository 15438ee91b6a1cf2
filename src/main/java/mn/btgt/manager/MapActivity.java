/*
 * Shows the locally stored shops and plan areas on a Google map, lets the user search shops by
 * text, and opens a shop's screen from its marker's info window. onCreate reads the saved own
 * location and distance limit, loads shops from ManagerDB into the search adapter and requests the
 * map asynchronously. onMapReady then restores the last camera, installs the camera, info-window
 * and click listeners, and calls getPlaces to draw polygons and markers. The marker and distance
 * maps that getPlaces fills are shared by the search handler and the info-window listeners, so
 * those work only after the map is ready. A menu item or the ScanNearby handler fetches nearby
 * shops from a server and saves them to the database without redrawing the map.
 */
package mn.btgt.manager;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.database.ShopPlan;
import mn.btgt.manager.library.CustomRequest;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.library.imageLoad2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;



/**
 * Of the implemented listener interfaces, only OnMapReadyCallback has a body here; the location,
 * connection-failure and item-selection callbacks are left empty.
 */
public class MapActivity extends Activity implements
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, AdapterView.OnItemSelectedListener, OnMapReadyCallback {

	
	/**
	 * Stays null until onMapReady assigns it, so getPlaces, showMyLoc and the search click handler
	 * all need the map to be ready first.
	 */
	public GoogleMap map;
    private ArrayList<Shop> shops;
    /**
     * Shop id to marker, rebuilt in getPlaces; the search handler looks up a shop's marker here to
     * open its info window.
     */
    SparseArray<Marker> place_markers;
    /**
     * Reverse lookup from a clicked or displayed marker to its Shop, used by both info-window
     * listeners.
     */
    private HashMap<Marker, Shop> shopMarkerMap;
    /**
     * Plan id to drawn polygon; it is only written in getPlaces.
     */
    private HashMap<Integer, Polygon> planPolygons;
    /**
     * Shop id to distance in metres from the own location, filled in getPlaces and read by the
     * info-window click gate against maxDistance.
     */
    private HashMap<Integer, Double> DistanceMap;
    
    private SharedPreferences sharedPrefs;
	/**
	 * Credentials handed to CustomRequest on every nearby-shops request.
	 */
	private String myPass,myIMEI, myDevId;
	/**
	 * Limit in metres from the "show_distance" setting, 0 when that setting is absent, empty or
	 * "0"; it sets the circle radius and the info-window gate.
	 */
	Double  maxDistance;
	/**
	 * Own position in degrees, decoded once in onCreate; getInfoContents re-reads the preferences
	 * instead of using these fields.
	 */
	double myLat, myLng;
	Context my_context;
    private ProgressDialog pDialog;
    ManagerDB db;
    
    private AutoCompleteTextView searchBox;
    private MyFilterableAdapter search_adp;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        DistanceMap = new HashMap<Integer, Double>();
        my_context = getApplicationContext();
        sharedPrefs = getSharedPreferences("manager_preferences", MODE_PRIVATE);
        
        String asp = sharedPrefs.getString("asp_id", "0");
        db = new ManagerDB(this,asp); 
        setTitle(getText(R.string.map));
        
        searchBox = (AutoCompleteTextView) findViewById(R.id.MapSearchBox);
        
        
        // The location is stored as a long of degrees times 1E6, so 47918643 becomes 47.918643; a
        // missing key gives 0.0.
        myLat = sharedPrefs.getLong("mylocation_lat", 0) / 1E6;
		myLng = sharedPrefs.getLong("mylocation_lng",0) / 1E6;
        myIMEI = sharedPrefs.getString("device_imei", "");
        myDevId = db.getSetting("device_android_id");
        myPass=sharedPrefs.getString("password","");
        String md=db.getSetting("show_distance");
        // Any other non-empty value is parsed as a double, so a non-numeric setting throws
        // NumberFormatException here, and "0.0" parses to 0.
        if(md!=null && !md.equals("") && !md.equals("0"))maxDistance=Double.parseDouble(md);
        else maxDistance=0D;
        
       
		
        
        MapFragment mapFragment = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {	
			mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
			
        }

    	
        Toast.makeText(my_context,"my location lat:"+ myLat +" Lng:" + myLng , Toast.LENGTH_SHORT).show();
         
        // onMapReady arrives later, and only then are the map and the marker collections created.
        mapFragment.getMapAsync(this);
        // This list instance backs both the search adapter and the markers drawn by getPlaces.
        shops = db.getAllShops("");
        
        search_adp = new MyFilterableAdapter(my_context, shops);
        searchBox.setAdapter(search_adp);
        // Picking a suggestion fills the box with the shop name, hides the keyboard, centres the
        // camera on the shop at zoom 16 and opens its marker's info window, so it assumes
        // onMapReady has already run.
        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    			
    			// The position refers to the adapter's filtered list, not to shops, so the item is
    			// read through the adapter.
    			Shop s = (Shop) arg0.getAdapter().getItem(arg2);
    			searchBox.setText(s.get_name());
    			
    			View view = MapActivity.this.getWindow().getCurrentFocus();
    			if (view != null) {
    			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    			    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    			}
    			searchBox.clearFocus();
    			
    			Double lat = s.get_lat();
    			Double lng = s.get_lng();
    			
				float zoomS = 16;
				float tiltS = 0;
				float bearing = 0;

				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(lat, lng)).zoom(zoomS)
						.bearing(bearing).tilt(tiltS).build();

				map.moveCamera(CameraUpdateFactory
						.newCameraPosition(cameraPosition));
				// Showing the window makes the map call getInfoContents of the adapter set in
				// onMapReady.
				place_markers.get(s.get_id()).showInfoWindow();
				
				
    		}
        });
        
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        // Hides the soft keyboard on return to this screen, but only when some view holds focus.
        View view = MapActivity.this.getWindow().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map, menu);    
        return true;
    }
	@Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
       
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the nearby-shops item is handled; every other item goes to the superclass.
        switch (item.getItemId()) {        	
	        case R.id.itm_nearby_shops:
	              getShops_fromServer() ; 
	          return true;
	          
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
       
    }
    /**
     * The shop id travels as a string extra together with the name.
     */
    private void openPlaceActivity(String shop_id, String shop_name) {
		Intent intent = new Intent(this, ShopActivity.class);
		intent.putExtra("shop_id", shop_id);
		intent.putExtra("shop_name", shop_name);
		startActivity(intent);
	}
    
    /**
     * Posts the own coordinates and the device credentials, then turns each returned row of type
     * "shop" into a Shop with status 1 and saves the batch. A new request queue is created on
     * every call.
     */
    private void getShops_fromServer() {
		String url = "https://api.manager.example/mercury.php/nearby_contacts";
		Log.d("get requist", url);
		RequestQueue queue = Volley.newRequestQueue(this);

		HashMap<String, String> mRequestParams = new HashMap<String, String>();
		mRequestParams.put("lat", String.valueOf(myLat));
		mRequestParams.put("lng", String.valueOf(myLng));

		// The dialog cannot be cancelled, so it stays up until one of the two listeners below
		// calls stopPD.
		startPD();
		CustomRequest jsObjRequest = new CustomRequest(
				com.android.volley.Request.Method.POST, url, myIMEI, myDevId,
				myPass, mRequestParams, new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						stopPD();
						List<Shop> shopArray = new ArrayList<Shop>();
						for (int i = 0; i < response.length(); i++) {

							// A row that lacks any read field throws JSONException; that row is
							// logged and skipped while the rest of the batch is kept.
							try {
								JSONObject row = response.getJSONObject(i);
								// Rows of other data types are ignored and are not counted in the
								// toast.
								if(row.getString("data_type").equals("shop")){
									Shop new_item = new Shop();
									new_item.set_id(row.getInt("id"));
									new_item.set_name(row.getString("name"));
									new_item.set_lat(row.getDouble("lat"));
									new_item.set_lng(row.getDouble("lng"));
									new_item.set_discount(row.getDouble("discount"));
									new_item.set_price_id(row.getInt("priceID"));
									new_item.setLongstr(row.getString("longstr"));
									new_item.set_order_seq(row.getInt("order"));
									new_item.set_balance(row.getDouble("balance"));
									new_item.set_status(1);
									shopArray.add(new_item);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						if (shopArray.size() > 0) {
							// Only the database is updated; shops, the adapter and the markers
							// keep their old contents, so new shops show only after the screen
							// loads again.
							db.addShopMulti(shopArray);
							Toast.makeText(my_context, getString(R.string.get_nearbyshops_result_list) + shopArray.size(),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(my_context, getString(R.string.get_nearbyshops_result_zero),
									Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed request only logs and closes the dialog; the user sees no
						// message.
						Log.d("volley Error", error.toString());
						stopPD();
					}
				});
		queue.add(jsObjRequest);
	}
    
    private void startPD() {
		String msg = getString(R.string.get_shop_list_data);
		// A new dialog is built on each call, and a second call before stopPD replaces the
		// reference to the first.
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.show();
	}
    
    /**
     * The null check and the reset let this run more than once; any exception from dismiss is
     * swallowed.
     */
    private void stopPD() {
		if (pDialog != null) {
			try {
				pDialog.dismiss();
				pDialog = null;
			} catch (Exception e) {
			}
		}
	}
    
    
    /**
     * Draws each plan as a polygon, then gives each shop one coloured marker and a stored
     * distance. Fresh collections are created on each call, and map objects added earlier are not
     * removed here.
     */
    public void getPlaces(){
    	List<ShopPlan> plan = db.getPlanList();
    	place_markers = new SparseArray<Marker>();
    	shopMarkerMap = new HashMap<Marker, Shop>();
    	planPolygons = new HashMap<Integer, Polygon>();
    	
    	if(plan != null && plan.size() > 0){
    		for (ShopPlan p : plan) {
    			
    			Log.d("polygons"," point : "+ p.get_points());
    			List<LatLng> points = new ArrayList<LatLng>();
    			// points are stored as "lng,lat" pairs separated by ';'
    			String[] pp = p.get_points().split(";");
    			// A pair that fails to parse keeps 0.0 for the values not yet read: "106.9,47.9"
    			// gives LatLng(47.9, 106.9), a pair with no comma gives (0, 0), and a bad
    			// longitude after a good latitude gives (lat, 0).
    			for(int i=0;i<pp.length;i++){
    				 String[] a = pp[i].split(",");
					 Double lat = 0.0,lng = 0.0;
					 try{
						 lat = Double.valueOf(a[1]);
						 lng = Double.valueOf(a[0]);
					 }catch(Exception e){
						 
					 }
    				points.add(new LatLng(lat, lng));
    			}
    			// The outline is red and the fill is green with alpha 0x0F out of 0xFF, so the
    			// area stays almost transparent over the hybrid map.
    			Polygon pol = map.addPolygon(new PolygonOptions()
    			     .strokeColor(Color.parseColor("#FF0000"))
    			     .fillColor(0x0F00FF00)
    			     .addAll(points));	
    			planPolygons.put(p.get_id(), pol);
			
    		}
    	}
    	
    	if(shops != null && shops.size() > 0){
    		for (Shop p : shops) {
    			int my_key = p.get_id();
    			// This fallback is kept whenever either point has a latitude or longitude that is
    			// not positive, which includes a missing own location stored as 0.
    			double distance = 9999009;
     			if(myLat> 0 && myLng > 0 && p.get_lat()>0 && p.get_lng()>0){
     				// The result is in km, so multiplying by 1000 stores metres. That matches
     				// maxDistance and the circle radius.
     				distance =  distance(myLat, myLng, p.get_lat(), p.get_lng(), "K")*1000;
     				
     			}
    			// Shops with the same id overwrite each other here and in place_markers, so only
    			// the last marker is found by id.
    			DistanceMap.put(p.get_id(), distance);
    			Marker temp_marker;
    			// Colour by precedence: a "sell" or "order" entry gives green, otherwise an
    			// "edited" entry gives blue, otherwise red.
    			if (p.get_updatedlist().containsKey("sell") || p.get_updatedlist().containsKey("order")) {
    				temp_marker = newPlaceGreen(p.get_lat(), p.get_lng(), p.get_name());
    				place_markers.put(my_key, temp_marker);
    				shopMarkerMap.put(temp_marker, p);
    			}else if (p.get_updatedlist().containsKey("edited")){
    				temp_marker = newPlaceBlue(p.get_lat(), p.get_lng(), p.get_name());
    				place_markers.put(my_key, temp_marker);
    				shopMarkerMap.put(temp_marker, p);
    			}else{
    				temp_marker = newPlaceRed(p.get_lat(), p.get_lng(), p.get_name());
    				place_markers.put(my_key, temp_marker);
    				shopMarkerMap.put(temp_marker, p);
    			}
    			
    		}
    	}
    	
    }
    
    /**
     * View click handler that empties the search box.
     */
    public void clearSearch(View v){
    	searchBox.setText("");
    }
    
    /**
     * Fetches nearby shops only when the stored location time is less than 600000 ms (10 minutes)
     * old; for example a fix 540000 ms old passes, while a missing time of 0 fails and the toast
     * shows the epoch time.
     */
    public void ScanNearby(View v){
    	
    	Long ltime = sharedPrefs.getLong("mylocation_time", 0);
    	Long now  = System.currentTimeMillis();
    	String dateString = new SimpleDateFormat("yyyy - MM - dd өдөр HH:mm:ss").format(new Date(ltime));
    
    	if((now - ltime) < 600000){
    		getShops_fromServer();
    		
    	}else{
    		Toast.makeText(my_context, "Таны байршил тогтоогдоогүй байна. Цаг:"+dateString, Toast.LENGTH_LONG).show();
    	}
    	
    }
	
    
    
    /**
     * Spherical law of cosines: the central angle is converted to degrees, times 60 nautical miles
     * per degree, times 1.1515 statute miles per nautical mile. Two points one degree of latitude
     * apart give 69.09 miles, and "K" turns that into about 111.19 km.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        // Any unit other than "K" or "N" leaves the result in statute miles.
        if (unit == "K") {
            dist = dist * 1.609344;
        } else if (unit == "N") {
            dist = dist * 0.8684;
            }
        
        return (dist);
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }
     
    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }
    
    
    /**
     * The radius is maxDistance in metres, so the default 0 draws a circle of zero size.
     */
    private void showMyLoc(Double lat, Double lng, String name){
        // The circle is centred on the own position decoded in onCreate, so with no stored
        // location it is drawn at (0, 0).
        map.addCircle(new CircleOptions()
                .center(new LatLng(lat, lng))
                .radius(maxDistance)
                .strokeColor(Color.RED)
                .fillColor(0x3300FF00)
                .strokeWidth(5));
    	
    	
    }
    
    
    /**
     * The anchor of 0.5, 0.5 puts the centre of the flag icon on the shop's coordinates; each
     * helper differs from the others only in its drawable.
     */
    private Marker newPlaceGreen(Double lat, Double lng, String name){
    	return map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).title(name).anchor(0.5f, 0.5f).icon(
    			BitmapDescriptorFactory.fromResource(R.drawable.flag_green)));
    }
    
    private Marker newPlaceRed(Double lat, Double lng, String name){
    	return map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).title(name).anchor(0.5f, 0.5f).icon(
    			BitmapDescriptorFactory.fromResource(R.drawable.flag_red)));
    }
    
    private Marker newPlaceBlue(Double lat, Double lng, String name){
    	return map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).title(name).anchor(0.5f, 0.5f).icon(
    			BitmapDescriptorFactory.fromResource(R.drawable.flag_blue)));
    }
    
    private Marker newPlaceYellow(Double lat, Double lng, String name){
    	return map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).title(name).anchor(0.5f, 0.5f).icon(
    			BitmapDescriptorFactory.fromResource(R.drawable.flag_yellow)));
    }
    
    
    @Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		// The hybrid type shows satellite imagery with road labels.
		map.setMapType(GoogleMap.MAP_TYPE_HYBRID); 
		  // Latitude and longitude are kept as strings because SharedPreferences has no double
		  // type; the defaults apply until the first camera change saves real values.
		  double lat = Double.parseDouble(sharedPrefs.getString("LAST_LAT", "47.918643"));
	      double lng = Double.parseDouble(sharedPrefs.getString("LAST_LNG", "106.905212"));
	      float zoomS = sharedPrefs.getFloat("LAST_ZOOM",15);
	      float tiltS = sharedPrefs.getFloat("LAST_TILT",0);
	      float bearing = sharedPrefs.getFloat("LAST_BEARING",0);

		  CameraPosition cameraPosition = new CameraPosition.Builder()
	            .target(new LatLng(lat, lng))
	            .zoom(zoomS)            
	            .bearing(bearing)        
	            .tilt(tiltS)          
	            .build();            

	      map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	      
		// Every camera change writes all five values with a synchronous commit, so the next
		// onMapReady reopens at the same view.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition arg0) {
                SharedPreferences prefs = getSharedPreferences("manager_preferences", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit(); 
                editor.putString("LAST_LAT", Double.toString(map.getCameraPosition().target.latitude));
                editor.putString("LAST_LNG", Double.toString(map.getCameraPosition().target.longitude));
                editor.putFloat("LAST_ZOOM", map.getCameraPosition().zoom);
                editor.putFloat("LAST_TILT", map.getCameraPosition().tilt);
                editor.putFloat("LAST_BEARING", map.getCameraPosition().bearing);
                Log.d("dev log","MAP SETTING:" +map.getCameraPosition().bearing +" Tilt : "+ map.getCameraPosition().tilt +" Zoom : "+ map.getCameraPosition().zoom);
                editor.commit();
                
                LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
                
               
            }
        });
                
		// When maxDistance is under 10 m, including the default 0, every shop opens. Otherwise a
		// shop opens only if its distance is below the limit or it has any updated-list entry;
		// with a limit of 200, a shop 150 m away opens, while one 250 m away with no entries shows
		// a toast.
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker m) {
                final Shop shopInfo = shopMarkerMap.get(m);
                if(maxDistance<10){
                	openPlaceActivity(String.valueOf(shopInfo.get_id()),shopInfo.get_name());
                }else{
	                if(DistanceMap.get(shopInfo.get_id())< maxDistance || shopInfo.get_updatedlist().size()>0){
	                	openPlaceActivity(String.valueOf(shopInfo.get_id()),shopInfo.get_name());
	                }else{
	                	Toast.makeText(my_context, R.string.shop_enter_disabled, Toast.LENGTH_SHORT).show();
	                }
                }
               
            }
        });


		// Returning null from getInfoWindow keeps the default window frame and fills it with the
		// view from getInfoContents.
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker arg0) {
				return null;
			}

			@Override
			public View getInfoContents(Marker m) {
				final Shop shopInfo = shopMarkerMap.get(m);
				// The own location is read again from the preferences for each window, so it can
				// be newer than myLat and myLng.
				Location mylocation = new Location("myLoc");
				mylocation.setLatitude((double) sharedPrefs.getLong("mylocation_lat", 0) / 1E6);
				mylocation.setLongitude((double) sharedPrefs.getLong("mylocation_lng", 0) / 1E6);
				Location MarkerLoc = new Location("Test");
				MarkerLoc.setLatitude(m.getPosition().latitude);
				MarkerLoc.setLongitude(m.getPosition().longitude);

				View v = getLayoutInflater().inflate(R.layout.info_window_shop, null);
				TextView txt_shop_name = (TextView) v.findViewById(R.id.txt_shop_name);
				TextView txt_shop_info = (TextView) v.findViewById(R.id.txt_shop_info);

				TextView icon_sell = (TextView) v.findViewById(R.id.icon_sell);
				TextView icon_order = (TextView) v.findViewById(R.id.icon_order);
				TextView icon_replace = (TextView) v.findViewById(R.id.icon_replace);
				TextView icon_deliver = (TextView) v.findViewById(R.id.icon_deliver);
				TextView icon_photo = (TextView) v.findViewById(R.id.icon_photo);
				TextView icon_comment = (TextView) v.findViewById(R.id.icon_comment);
				TextView icon_orlogo = (TextView) v.findViewById(R.id.icon_orlogo);
				TextView icon_toollogo = (TextView) v.findViewById(R.id.icon_toollogo);

				TextView yes_sell = (TextView) v.findViewById(R.id.yes_sell);
				TextView yes_order = (TextView) v.findViewById(R.id.yes_order);
				TextView yes_replace = (TextView) v.findViewById(R.id.yes_replace);
				TextView yes_deliver = (TextView) v.findViewById(R.id.yes_deliver);
				TextView yes_photo = (TextView) v.findViewById(R.id.yes_photo);
				TextView yes_comment = (TextView) v.findViewById(R.id.yes_comment);
				TextView yes_orlogo = (TextView) v.findViewById(R.id.yes_orlogo);
				TextView yes_toollogo = (TextView) v.findViewById(R.id.yes_toollogo);

				txt_shop_name.setText(shopInfo.get_name());
				String atx = "#" + shopInfo.get_id();
				// Thresholds: code and second code need over 1 character, the register number over
				// 2, phone and address over 3; shorter values are left out of the line.
				if (shopInfo.get_code().length() > 1) {
					atx += " ,Код: " + shopInfo.get_code();
				}
				if (shopInfo.get_inf_id().length() > 1) {
					atx += " ,Код2: " + shopInfo.get_inf_id();
				}
				if (shopInfo.get_noatus_rd().length() > 2) {
					atx += " ,РД: " + shopInfo.get_noatus_rd();
				}
				if (shopInfo.get_phone().length() > 3) {
					atx += " ,Утас: " + shopInfo.get_phone();
				}
				if (shopInfo.get_address().length() > 3) {
					atx += " ,Хаяг, " + shopInfo.get_address();
				}
				txt_shop_info.setText(atx);

				TextView lbl_distance = (TextView) v.findViewById(R.id.lbl_distance);
				// distanceTo gives metres; under 1000 the value is rounded to 10 m, so 437 shows
				// as "440.0м". From 1000 up it shows km with two decimals, so 1234 becomes
				// round(123.4) / 100 = "1.23км". A value of 995 rounds to "1000.0м".
				double distance = Math.round(MarkerLoc.distanceTo(mylocation));
				if (distance < 1000) {
					distance = Math.round(distance / 10.0) * 10;
					lbl_distance.setText(distance + "м");
				} else {
					double dist = distance;
					dist = (Math.round(dist / 10d) / 100.0);
					lbl_distance.setText(dist + "км");
				}

				// Each updated-list key shows or hides an icon and tick pair: sell, order, edited
				// (on the replace row), tatan, photo, comment, orlogo and toollogo; "payment"
				// appears only in the list rows.
				if (shopInfo.get_updatedlist().containsKey("sell")) {
					icon_sell.setVisibility(View.VISIBLE);
					yes_sell.setVisibility(View.VISIBLE);
					yes_sell.setText("");
				} else {
					icon_sell.setVisibility(View.GONE);
					yes_sell.setVisibility(View.GONE);
				}

				if (shopInfo.get_updatedlist().containsKey("order")) {
					icon_order.setVisibility(View.VISIBLE);
					yes_order.setVisibility(View.VISIBLE);
					yes_order.setText("");
				} else {
					icon_order.setVisibility(View.GONE);
					yes_order.setVisibility(View.GONE);
				}

				if (shopInfo.get_updatedlist().containsKey("edited")) {
					icon_replace.setVisibility(View.VISIBLE);
					yes_replace.setVisibility(View.VISIBLE);
					yes_replace.setText("");
				} else {
					icon_replace.setVisibility(View.GONE);
					yes_replace.setVisibility(View.GONE);
				}

				if (shopInfo.get_updatedlist().containsKey("tatan")) {
					icon_deliver.setVisibility(View.VISIBLE);
					yes_deliver.setVisibility(View.VISIBLE);
					yes_deliver.setText("");
				} else {
					icon_deliver.setVisibility(View.GONE);
					yes_deliver.setVisibility(View.GONE);
				}

				if (shopInfo.get_updatedlist().containsKey("photo")) {
					icon_photo.setVisibility(View.VISIBLE);
					yes_photo.setVisibility(View.VISIBLE);
					yes_photo.setText("");
				} else {
					icon_photo.setVisibility(View.GONE);
					yes_photo.setVisibility(View.GONE);
				}

				if (shopInfo.get_updatedlist().containsKey("comment")) {
					icon_comment.setVisibility(View.VISIBLE);
					yes_comment.setVisibility(View.VISIBLE);
					yes_comment.setText("");
				} else {
					icon_comment.setVisibility(View.GONE);
					yes_comment.setVisibility(View.GONE);
				}

				if (shopInfo.get_updatedlist().containsKey("orlogo")) {
					icon_orlogo.setVisibility(View.VISIBLE);
					yes_orlogo.setVisibility(View.VISIBLE);
					yes_orlogo.setText("");
				} else {
					icon_orlogo.setVisibility(View.GONE);
					yes_orlogo.setVisibility(View.GONE);
				}

				if (shopInfo.get_updatedlist().containsKey("toollogo")) {
					icon_toollogo.setVisibility(View.VISIBLE);
					yes_toollogo.setVisibility(View.VISIBLE);
					yes_toollogo.setText("");
				} else {
					icon_toollogo.setVisibility(View.GONE);
					yes_toollogo.setVisibility(View.GONE);
				}

				return v;
			}
		});

		// Markers are drawn after the listeners are installed; the my-location layer is enabled
		// only if fine or coarse location permission is granted, and the rest of the map works
		// without it.
		getPlaces();
		showMyLoc(myLat, myLng,"Таны байршил");
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			map.setMyLocationEnabled(true);
		}

	}

    @Override
    public void onLocationChanged(Location location) {
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
    
    
    /**
     * Keeps the full list in items and the current match set in filteredItems; both start as the
     * same reference, and each filter pass replaces filteredItems with a new list.
     */
    public class MyFilterableAdapter extends BaseAdapter implements Filterable{
    	  
        private Context context;
        private List<Shop> items, filteredItems;
        private ItemFilter mFilter = new ItemFilter();
        private imageLoad2 imgLoad;
        
        public MyFilterableAdapter(Context context, List<Shop> items) { 
            this.context = context;
            this.items = items;
            this.filteredItems = items;
            imgLoad = new imageLoad2();
            imgLoad.initVolley(context);
        }

        @Override
        public int getCount() {
            if (filteredItems != null) {
                return filteredItems.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Positions index filteredItems, which changes after each filter pass.
            return filteredItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, not the shop id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Shop shop = null;
            ViewHolder mHolder = null;

            // Views are inflated once and reused; the holder stored in the tag saves repeated
            // findViewById calls.
            if (convertView == null) {
            	
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_item_shoplist, parent, false);

                mHolder = new ViewHolder();
                mHolder.title = (TextView) convertView.findViewById(R.id.title);
                mHolder.artist = (TextView) convertView.findViewById(R.id.artist);
                mHolder.duration = (TextView) convertView.findViewById(R.id.duration);
                mHolder.thumb_image = (ImageView) convertView.findViewById(R.id.list_image);

                mHolder.yes_sell = (TextView) convertView.findViewById(R.id.yes_sell);
                mHolder.yes_tatan_avalt = (TextView) convertView.findViewById(R.id.yes_tatan_avalt);
                mHolder.yes_order = (TextView) convertView.findViewById(R.id.yes_order);
                mHolder.yes_edited = (TextView) convertView.findViewById(R.id.yes_edited);
                mHolder.yes_orlogo = (TextView) convertView.findViewById(R.id.yes_orlogo);
                mHolder.yes_photo = (TextView) convertView.findViewById(R.id.yes_photo);
                mHolder.yes_comment = (TextView) convertView.findViewById(R.id.yes_comment);
                mHolder.yes_payment = (TextView) convertView.findViewById(R.id.yes_payment);
                mHolder.yes_toollogo = (TextView) convertView.findViewById(R.id.yes_toollogo);
           
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            // The row uses the same info line and length thresholds as the map info window.
            shop = filteredItems.get(position);
            if (shop != null || mHolder != null) {

                mHolder.title.setText(shop.get_name());
                String atx = "#" + shop.get_id();
                if (shop.get_code().length() > 1) {
                	atx+=" ,Код: " +shop.get_code();
                }
                if (shop.get_inf_id().length() > 1) {
                	atx+=" ,Код2: " +shop.get_inf_id();
                }
                if (shop.get_noatus_rd().length() > 2) {
                	atx+=" ,РД: " +shop.get_noatus_rd();
                }
                if (shop.get_phone().length() > 3) {
                	atx+=" ,Утас: " +shop.get_phone();
                }
                if (shop.get_address().length() > 3) {
                	atx+=" ,Хаяг, " + shop.get_address();
                }
                mHolder.artist.setText(atx);
                
                // The type text goes into the view held as duration.
                mHolder.duration.setText(shop.get_type());
                if(shop.get_profile()!=null && shop.get_profile().length() > 1){
                	mHolder.thumb_image.setVisibility(View.VISIBLE);
                	// The asp id is left-padded with zeros to six characters, so 42 gives
                	// "000042"; longer values are kept unchanged.
                	String folder = String.format("%6s", db.getAsp() + "").replace(' ', '0');
                	imgLoad.showImage("https://upload1.manager.example/upload/"+folder+"/96x96/" + shop.get_profile(),  mHolder.thumb_image, 150);
                }else{
                	mHolder.thumb_image.setVisibility(View.GONE);
                }
                // Nine updated-list keys each toggle one tick, including "payment", which the info
                // window does not show.
                if(shop.get_updatedlist().containsKey("sell")){
    				mHolder.yes_sell.setVisibility(View.VISIBLE);
    			}else{
    				mHolder.yes_sell.setVisibility(View.GONE);
    			}
                
                if(shop.get_updatedlist().containsKey("order")){
                	mHolder.yes_order.setVisibility(View.VISIBLE);
    			}else{
    				mHolder.yes_order.setVisibility(View.GONE);
    			}
     
                if(shop.get_updatedlist().containsKey("orlogo")){
                	mHolder.yes_orlogo.setVisibility(View.VISIBLE);
    			}else{
    				mHolder.yes_orlogo.setVisibility(View.GONE);
    			}
     
                if(shop.get_updatedlist().containsKey("tatan")){
                	mHolder.yes_tatan_avalt.setVisibility(View.VISIBLE);
    			}else{
    				mHolder.yes_tatan_avalt.setVisibility(View.GONE);
    			}
                
                if(shop.get_updatedlist().containsKey("photo")){
                	mHolder.yes_photo.setVisibility(View.VISIBLE);
    			}else{
    				mHolder.yes_photo.setVisibility(View.GONE);
    			}
                if(shop.get_updatedlist().containsKey("comment")){
                	mHolder.yes_comment.setVisibility(View.VISIBLE);
    			}else{
    				mHolder.yes_comment.setVisibility(View.GONE);
    			}
                
                if(shop.get_updatedlist().containsKey("edited")){
                	mHolder.yes_edited.setVisibility(View.VISIBLE);
    			}else{
    				mHolder.yes_edited.setVisibility(View.GONE);
    			}
                
                if(shop.get_updatedlist().containsKey("payment")){
                	mHolder.yes_payment.setVisibility(View.VISIBLE);
    			}else{
    				mHolder.yes_payment.setVisibility(View.GONE);
    			}
                
                if(shop.get_updatedlist().containsKey("toollogo")){
                	mHolder.yes_toollogo.setVisibility(View.VISIBLE);
    			}else{
    				mHolder.yes_toollogo.setVisibility(View.GONE);
    			}
            }
            return convertView;
        }
        
        /**
         * Caches one row's views: title holds the name, artist the info line, duration the type,
         * and the yes_ views the status ticks.
         */
        public class ViewHolder {
            TextView title;
            TextView artist;
            TextView duration;
            ImageView thumb_image;
            TextView yes_sell;
            TextView yes_tatan_avalt;
            TextView yes_order;
            TextView yes_edited;
            TextView yes_orlogo;
            TextView yes_photo;
            TextView yes_comment;
            TextView yes_payment;
            TextView yes_toollogo;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        /**
         * Matches name and address as substrings after StaticLib.unicodeStrLowerABC normalises
         * both sides, and phone, register number, code and second code as prefixes of the
         * normalised query. It always searches the full items list, so a shorter query widens the
         * result again.
         */
        private class ItemFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The Filter base class runs performFiltering on a worker thread, so this method
                // only reads items and builds a new list.
                String filterString = StaticLib.unicodeStrLowerABC(constraint.toString());
                FilterResults results = new FilterResults();

                final int count = items.size();
                final List<Shop> tempItems = new ArrayList<Shop>(count);

                for (int i = 0; i < count; i++) {
                    // A query of "99" matches a phone that starts with 99 but not one that only
                    // contains it later.
                    if(StaticLib.unicodeStrLowerABC(items.get(i).get_name()).contains(filterString) || 
                    		StaticLib.unicodeStrLowerABC(items.get(i).get_address()).contains(filterString) ||
                    		items.get(i).get_phone().startsWith(filterString) || 
                    		items.get(i).get_noatus_rd().startsWith(filterString) || 
                    		items.get(i).get_code().startsWith(filterString) ||
                    		items.get(i).get_inf_id().startsWith(filterString)){
                       tempItems.add(items.get(i));
                    }

                }
                results.values = tempItems;
                results.count = tempItems.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the UI thread, so swapping the list and notifying here
                // keeps getCount and getItem consistent.
                filteredItems = (ArrayList<Shop>) results.values;
                notifyDataSetChanged();
            }
        }
    }
	
    
   
}
