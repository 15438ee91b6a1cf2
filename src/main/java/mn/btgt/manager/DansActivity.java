/*
 * Fetches rows for a shop from a server and shows each one as an expandable group whose single
 * child shows that row's History content. Until a fetch runs, the list holds one placeholder
 * group. getItems checks connectivity, shows a blocking progress dialog and posts the request. The
 * response handler dismisses the dialog, refills the header list and child map that it shares with
 * the adapter, and refreshes the view. printHistory builds a receipt from an entry and the company
 * logo and sends it through StaticLib to the printer address loaded from preferences in onCreate.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mn.btgt.manager.database.History;
import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.library.CustomRequest;
import mn.btgt.manager.library.EscPosPrinter;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.library.imageLoad2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DansActivity extends Activity {

	ManagerDB db;
	Context myContext;
	String shop_name;
	int shop_id;

	ExpandableListView ex_list;
	/**
	 * header fixes the group order and holds the keys into child, and each key maps to exactly one
	 * History.
	 */
	List<String> header;
	HashMap<String, History> child;
	ExpandableListAdapter exAdapter;

	private String myIMEI;
	private String myPass;	
	private String myDevId;
	/**
	 * startPD sets this and stopPD nulls it, so a second stopPD call does nothing.
	 */
	private ProgressDialog pDialog;
	
	private String pad_username;
	private String pad_company;
	private imageLoad2 imgLoad;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);         
		setContentView(R.layout.activity_dans); 		

		myContext = getApplicationContext();

		ex_list = (ExpandableListView) findViewById(R.id.dans_list);

		SharedPreferences sharedPrefs = getSharedPreferences("manager_preferences",MODE_PRIVATE);
		String asp =sharedPrefs.getString("asp_id", "0");
		// The printer target is kept in static StaticLib fields, so every screen that reads or
		// sets them shares it.
		StaticLib.printer_ip = sharedPrefs.getString("printer_address", "");
		StaticLib.printer_port = sharedPrefs.getInt("printer_port", 9100);
		db = new ManagerDB(this,asp);
		myIMEI = sharedPrefs.getString("device_imei", "");
		myPass = sharedPrefs.getString("password", "");
		// The device id is read from the database settings, while IMEI and password come from
		// preferences.
		myDevId = db.getSetting("device_android_id");



		getIntent();

		pad_username = db.getSettingDef("username","---");
		pad_company = db.getSettingDef("company","Company Name");

		imgLoad = new imageLoad2();
		imgLoad.initVolley(myContext);
		String userlogo =db.getSettingDef("company_logo","manager_icon.png");
		updateLogo(userlogo);
		populateListSpinner();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.history, menu);
		return true;
	}

	private void populateListSpinner(){
		
		header = new ArrayList<String>();
		child = new HashMap<String, History>();

		// A single placeholder group with no matching entry in child, so its child row shows the
		// empty-activity text.
		header.add(getString(R.string.dans_huulga_reload));

		// The adapter keeps these exact list and map instances, which getDans_fromServer later
		// clears and fills.
		exAdapter = new ExpandableListAdapter(this, header, child) ;
		ex_list.setAdapter(exAdapter);
	} 


	public void updateLogo(String Logo){

		ImageView myImage = (ImageView) findViewById(R.id.myLogoPrint);
		// printHistory reads its logo bitmap from this view, so a logo can only be printed after
		// this load has filled it.
		imgLoad.showImage("https://upload1.tracker.example/upload/"+Logo, myImage,150);

	}

	public void printHistory(History hist) {
		ImageView myImage = (ImageView) findViewById(R.id.myLogoPrint);

		String row ="";
		String font =db.getSetting("printer_font");
		// Both settings must hold integer text, otherwise Integer.valueOf throws
		// NumberFormatException and nothing is printed.
		int codePage =Integer.valueOf(db.getSetting("printer_codepage"));
		int show_Logo=Integer.valueOf(db.getSetting("print_logo"));
		EscPosPrinter bill = new EscPosPrinter(font,codePage,show_Logo);
		
		// The logo view must hold a BitmapDrawable, otherwise the cast fails.
		Bitmap largeIcon =((BitmapDrawable)myImage.getDrawable()).getBitmap();


		bill.set_align("CENTER");
		// The logo is sent as its own job and the buffer is cleared, so the text that follows is
		// built and sent separately.
		if (largeIcon != null){
			bill.image(largeIcon,largeIcon.getWidth(),largeIcon.getHeight());
			StaticLib.sendData(bill.prepare());
			bill.clearData();
		}

	

		// The company name is printed in character type "B", and NORMAL is restored before the
		// entry content.
		bill.set_charType("B");
		row = pad_company;
		bill.text(row);

		bill.set_align("LEFT");
		row = getString(R.string.pad_worker_lbl)+pad_username;
        bill.text(row);
        bill.text(row);
	
		bill.set_charType("NORMAL");
		bill.text("");
		bill.text(hist.get_content());

		bill.text("");
		bill.set_align("CENTER");
		bill.text(" - - - - - - - ");
		row="Хэвлэсэн : "+StaticLib.longToStrDateTime(System.currentTimeMillis());
		bill.text(row);
		bill.text("");
		bill.text("");
		// Two blank lines feed the paper past the last text before the cut.
		bill.cut();

		StaticLib.sendData(bill.prepare());
		bill.clearData();

	}

	/**
	 * An empty message falls back to the getpassword string. The dialog cannot be cancelled, so it
	 * stays until one of the two response listeners calls stopPD.
	 */
	private void startPD(String Text){
		
		String txt=Text;
		
		if (Text.equals("")){
			txt=getString(R.string.getpassword);
		} 
		
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(txt);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.show();
	}
	
	// HIDE PROGRESS BAR
	private void stopPD(){

		// Any exception from dismiss is swallowed, and pDialog is nulled only when dismiss
		// succeeds.
		if(pDialog != null){ 
			try{
				pDialog.dismiss(); 
				pDialog = null;
			} 
			catch (Exception e) { } 
		}
	}	
	
	// Get Huulga List from server
		private void getDans_fromServer(){	
			
			// header and child are the same instances the adapter holds, so clearing them here
			// also empties the adapter's data, and the list is told at once.
			header.clear();
			child.clear();
			exAdapter.notifyDataSetChanged();

			Log.d("get requist", "https://api.tracker.example/mercury.php/get_danshuulga");
			// A new Volley queue is created on every call.
			RequestQueue queue = Volley.newRequestQueue(this);
			HashMap<String, String> mRequestParams = new HashMap<String, String>();
			mRequestParams.put("shop_id",String.valueOf(shop_id));

			// CustomRequest sends the IMEI, device id and password along with the shop_id
			// parameter, and hands its result to the listener as a JSONArray.
			CustomRequest jsObjRequest=new CustomRequest(com.android.volley.Request.Method.POST, "https://api.tracker.example/mercury.php/get_danshuulga",myIMEI,myDevId, myPass,mRequestParams,
								new Response.Listener<JSONArray>() {
									@Override
									public void onResponse(JSONArray response) {

										// The dialog is dismissed before the rows are parsed.
										stopPD();
										
										Log.d("data", response.toString());
										
										for (int i = 0; i < response.length(); i++) {
											try {
												JSONObject row = response.getJSONObject(i);
												// Rows missing "hdr", "amt" or "text" fall into the
												// empty catch and are skipped. child is keyed by
												// "hdr"; a second row with the same hdr gets its
												// group number, so each keeps its own key.
												History new_item = new History(shop_id,row.getString("hdr"),row.getString("amt"),row.getString("text"));
												String head = row.getString("hdr");
												// For example, with three groups already in header,
												// a repeated hdr "A" is stored under "A (4)".
												if (child.containsKey(head)) head += " ("+(header.size()+1)+")";
												
												header.add(head);
												child.put(head, new_item);
												Log.d("dans", head);
												
											} catch (JSONException e) {}
										}
										// With an empty array nothing is refreshed here, and the
										// list stays in the cleared state already shown. The two
										// assignments point the adapter back at the same instances
										// it already holds.
										if (response.length() > 0) {
											exAdapter.header = header;
											exAdapter.child = child;
											exAdapter.notifyDataSetChanged();
										}
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										
										// On error only the dialog is closed, so the list stays
										// empty because it was cleared before the request.
										Log.d("volley Error",	error.toString());

										stopPD();
									}
								});
			
				queue.add(jsObjRequest);		
		}
		
		public void getItems(View view) {
			// Offline, the only result is a toast, and the current list is left as it is.
			if (StaticLib.isConnectedToInternet(this)){
				Log.d("INTERNET","connected to internet");
				startPD("");
				getDans_fromServer();
			} else {
				Toast.makeText(this, R.string.not_internet , Toast.LENGTH_LONG).show();
			}
		}


	public void goBack(View view) {
		finish();
	}


	/**
	 * Group count follows the size of header, every group reports exactly one child, and that
	 * child is looked up in child by the group's header string.
	 */
	class ExpandableListAdapter extends BaseExpandableListAdapter {

		private Context context;
		private List<String> header; 
		private HashMap<String, History> child; 

		public ExpandableListAdapter(Activity context, List<String> header,
				HashMap<String, History> child) {
			this.context = context;
			this.header = header;
			this.child = child;

		}

		public History getChild(int groupPosition, int childPosition) {
			// Returns null when the header has no entry in child, as for the placeholder group.
			return child.get(header.get(groupPosition));
		}

		public long getChildId(int groupPosition, int childPosition) {
			// A constant id is enough because each group has one child and hasStableIds returns
			// false.
			return 0;
		}

		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			History history = getChild(groupPosition, childPosition);

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) this.context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_item_history, null);
			}
			ImageButton printButton =(ImageButton) convertView.findViewById(R.id.print_history);

			// The print button is hidden on every child row, including rows that have a History.
			printButton.setVisibility(View.GONE);
			TextView historyText=(TextView) convertView.findViewById(R.id.history_content);
			if (history == null) {
				historyText.setText(R.string.lbl_empty_activity);
			} else {
				historyText.setText(history.get_content());
			
				printButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Prints only when StaticLib.checkprinter passes, otherwise shows a toast.
						if (StaticLib.checkprinter()) { 
							printHistory(getChild(groupPosition, childPosition));	
						} else {
							Toast.makeText(myContext, R.string.printer_not_conected , Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			return convertView;

		}

		public int getChildrenCount(int groupPosition) {
			// Each group has exactly one child, the History keyed by its header.
			return 1;
		}

		public Object getGroup(int groupPosition) {
			return header.get(groupPosition);
		}

		public int getGroupCount() {
			return header.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			String headerTitle = (String) getGroup(groupPosition);
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_item_header, null);
			}

			TextView lblListHeader = (TextView) convertView.findViewById(R.id.item_header);    
			lblListHeader.setText(headerTitle);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

}
