/*
 * Reads MIFARE Classic NFC cards while this screen is in the foreground, checks the card number
 * stored in sector 1 against a locally cached card list, and for each accepted read it stamps the
 * card, logs the read, prints a receipt on a network ESC/POS printer and uploads the log. Tag
 * intents arrive through foreground dispatch in onNewIntent, which stores the tag and hands over
 * to readTag. readTag remembers the tag in TagIntent, and the save and clear buttons later act on
 * it through createTag. createTag either reformats sector 1 or registers a typed card number
 * against the tag ID on the server. The card map is filled from the local database at start and
 * extended by the download in getDataFromServer. wrapPendingIntent must run in onCreate before
 * onResume enables dispatch.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.my_nfc_card;
import mn.btgt.manager.library.CustomRequest;
import mn.btgt.manager.library.EscPosPrinter;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.library.imageLoad2;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class nfcActivity  extends Activity {
	

    private static final String TAG = "RFID reader";
	/**
	 * Minimum gap in milliseconds between two logged reads of the same card, compared against the
	 * timestamp that readTag stores on the card itself.
	 */
	public static final int MAX_DELAY = 5000;
    private NfcManager mManager;
    private NfcAdapter nfcAdapter;
    Context myContext;
    ManagerDB db;
    
    private String myIMEI;
    private String myPass;
    private String myDevId;
    /**
     * Defaults to "0" when unset; it selects the database, must equal the code stored on a card
     * for readTag to accept it, and only the value "1" allows clearCard to format a card.
     */
    private String asp = null;
    private IntentFilter[] mFilters;
    
	/**
	 * Passed to foreground dispatch so that any NfcA tag produces a tech-discovered intent, even
	 * when it matches neither intent filter.
	 */
	private final String[][] mTechLists = new String[][]{new String[]{NfcA.class.getName()}};

    private PendingIntent mPendingIntent;
    private IntentFilter mNdef;
    
    /**
     * Keyed by card number string, the same text readTag extracts from the card, so a lookup of
     * the read id finds the holder; duplicates from the server overwrite earlier entries.
     */
    private HashMap<String,my_nfc_card> cardlist;

    private ProgressDialog pDialog;
    
    /**
     * Tag from the most recent readTag call; createTag uses it when a button is pressed, so saving
     * or clearing always targets the last card presented.
     */
    private Tag TagIntent = null;
    /**
     * Set in onNewIntent before readTag runs; readTag and createTag take the hexadecimal tag ID
     * from this field.
     */
    private Tag tag;
    private CheckBox newCardBox;
    /**
     * Shared MIFARE handle, reassigned by every readTag and createTag call rather than kept open
     * between them.
     */
    private MifareClassic mClassic = null;
    
	private imageLoad2 imgLoad;
	
    /**
     * Device user name and company name, read once here and printed at the top of every receipt.
     */
    private String pad_username;
    private String pad_company;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_nfc);
    	
    	myContext = getApplicationContext();
        // These stored credentials are passed into every CustomRequest this screen sends.
        SharedPreferences settings = getSharedPreferences("manager_preferences", MODE_PRIVATE);
        asp = settings.getString("asp_id", "0");
        db = new ManagerDB(this, asp);
        myIMEI = settings.getString("device_imei", "");
        myPass = settings.getString("password", "");
        myDevId = db.getSetting("device_android_id");
     
        mManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        // Null on devices without NFC; onResume and onPause check for that before touching
        // foreground dispatch.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        
        pad_username = db.getSettingDef("username","---");
        pad_company = db.getSettingDef("company","Company Name");
        
		imgLoad = new imageLoad2();
		imgLoad.initVolley(myContext);
		
		String userlogo = db.getSettingDef("company_logo","manager_icon.png");
		// Loads the logo into the image view; printTalon later pulls its bitmap from that view, so
		// the receipt logo depends on this load having finished.
		updateLogo(userlogo);
        // Printer address and port go into static fields that StaticLib.sendData uses for every
        // print job.
        StaticLib.printer_ip = settings.getString("printer_address","203.0.113.111");
        StaticLib.printer_port = settings.getInt("printer_port", 9100);

        cardlist =  db.getCards();
        // Builds the pending intent and filters that onResume needs; it has to run before the
        // first resume.
        wrapPendingIntent();

        newCardBox = (CheckBox)findViewById(R.id.nfc_newcard);
        Button btnSave = (Button)findViewById(R.id.bnt_saveCard);
        Button btnClear = (Button)findViewById(R.id.bnt_saveClear);
        // Both buttons start disabled and are enabled only by the readTag branches that find a
        // card worth saving or clearing.
        btnSave.setEnabled(false);
        btnClear.setEnabled(false);
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history, menu);
        return true;
    }
    
    /**
     * Appends the stored file name to the upload base path and loads it into the receipt logo view
     * at size 150.
     */
    public void updateLogo(String Logo){
		ImageView myImage = (ImageView) findViewById(R.id.myLogoPrint);
		imgLoad.showImage("https://upload1.service.example/upload/"+Logo, myImage,150);
    }
   
    /**
     * Builds a receipt for one card read and sends it in two jobs: the logo first, then the text
     * ending with a cut. The printer font, code page and logo flag come from the settings table.
     */
    public void printTalon(String num, String act, my_nfc_card card) {

		ImageView myImage = (ImageView) findViewById(R.id.myLogoPrint);

		String font = db.getSetting("printer_font");
		int codePage = Integer.valueOf(db.getSetting("printer_codepage"));
		int show_Logo = Integer.valueOf(db.getSetting("print_logo"));
		EscPosPrinter bill = new EscPosPrinter(font,codePage,show_Logo);
		
		// company logo at the top of the receipt
		Bitmap largeIcon = ((BitmapDrawable) myImage.getDrawable()).getBitmap();
		bill.set_align("CENTER");
		if (largeIcon != null) {
			bill.image(largeIcon, largeIcon.getWidth(), largeIcon.getHeight());
			// The logo is sent as its own job and the buffer is cleared so the image is not sent
			// again with the text.
			StaticLib.sendData(bill.prepare());
			bill.clearData();
		}

	    bill.set_charType("B");
	    bill.text(pad_company);
		bill.set_align("LEFT");
	    String row = "Төхөөрөмж : "+pad_username;
		bill.text(row);
		bill.set_align("CENTER");

		row = "Картын дугаар : "+num;
		// For a known card the number line is sent alone and then again followed by job and name;
		// for an unknown card a warning is appended directly to the number line.
		if (card!=null) {
			bill.text(row);
			row = row+"\n"+card.get_job()+"\n"+card.get_name();
		} else {
			row = row+"Бүртгэлгүй эсэл хүчингүй карт !!!";
		}
		bill.text(row);
	    
		bill.set_charType("NORMAL"); // normal

	    bill.text("");
		bill.set_align("CENTER");
		bill.text("Хэвлэсэн : "+StaticLib.longToStrDateTimeF(System.currentTimeMillis()));
	    bill.text(" - - - - - - - ");
	    // Blank lines feed paper forward before the cut command.
	    bill.text("");
	    bill.text("");
	    bill.text("");
	    bill.text("");
	    bill.cut();
	    StaticLib.sendData(bill.prepare());
	    bill.clearData();
    }
        
    /**
     * Shows a blocking, non-cancelable progress dialog; an empty text falls back to the
     * getpassword string resource.
     */
    private void startPD(String Text) {
		String message = (Text.equals("")) ? getString(R.string.getpassword) : Text;
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(message);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.show();
	}    
    
    
    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // Dispatch is enabled only while resumed, which gives this activity tag intents ahead
            // of other apps; onPause undoes it.
            nfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
		// Tech-discovered intents and the NDEF and tag intents of mFilters are handled alike;
		// readTag reads only MIFARE Classic cards.
		if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) && !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
				&& !NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			return;
		}
        // The tag must be stored in the field before readTag runs, because readTag builds the
        // displayed ID from this field.
        if ((tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)) == null) {
        	return;
        }
        readTag(intent);
  
    }

    private void wrapPendingIntent() {
        // 'singleTop' is used just to bring back the same instance of this activity on each discovery
		Intent nfcIntent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// With SINGLE_TOP, later tag discoveries reach onNewIntent of this same instance instead
		// of starting a new one.
		mPendingIntent = PendingIntent.getActivity(this, 0, nfcIntent,  0);
	    /* Intent filter for reading a NDEF formatted RFID chip */
	    try {
			mNdef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
			// The wildcard type makes the NDEF filter match NDEF messages of any MIME type.
			mNdef.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
	        Toast.makeText(myContext, String.format("MalformedMimeTypeException: %s", e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	    
	    /* Create an Intent Filter Array that can handle both NDEF and TAG intents */
	    mFilters = new IntentFilter[]{mNdef, new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
    }
    
    /**
     * Adds one to the card number field so the next card can be registered with the next number,
     * e.g. "10045" becomes "10046". Values shorter than 5 or longer than 15 characters, or
     * containing '-' or '.', are left alone; 15 digits always fit in a long.
     */
    public void incNumber() {
	   	   EditText cardNo = (EditText)findViewById(R.id.txt_cardNum);
	   	   String num = cardNo.getText().toString();
	   	   if (num==null || num.length()<5 || num.contains("-") || num.contains(".") || num.length()>15) return;
	   	   cardNo.setText(""+(Long.parseLong(num) + 1));
    }
  
    /**
     * Button handler that registers the typed number against the current tag on the server.
     */
    public void saveCard(View view) {
    	createTag(false);
    }
    /**
     * Button handler that reformats sector 1 of the last read card, allowed only when the stored
     * code is "1".
     */
    public void clearCard(View view) {
    	if (asp.equals("1")) {
    		createTag(true);
    	} else {
        	Toast.makeText(myContext, "Not allowed. only for admins.", Toast.LENGTH_SHORT).show();
    	}
    }
    /**
     * Disables the button so the download cannot be started twice; both response listeners enable
     * it again.
     */
    public void getData(View view) {
    	Button btn = (Button)findViewById(R.id.btn_getdata);
    	btn.setEnabled(false);
    	getDataFromServer();
    }    
    
    public void goBack(View view){
        finish();
    }
    
    /**
     * With format true, rewrites sector 1 of the last read tag using the card key; with false,
     * validates the typed number and posts it with the displayed tag text for registration.
     */
    private void createTag(boolean format) {
 	   
         
    	   EditText cardNo = (EditText)findViewById(R.id.txt_cardNum);
    	   TextView TagNo = (TextView)findViewById(R.id.txtNFC_tagno);
    	   TextView cardName = (TextView)findViewById(R.id.txtCardName);
    	   String num = cardNo.getText().toString();
    	   String tagText = TagNo.getText().toString();
    	   if (format){
        	    if (TagIntent!=null) {
        	    	mClassic = MifareClassic.get(TagIntent);
        	    	if (mClassic!=null) {
        	     	   try {
							mClassic.connect();
	            		   // If authentication with the card key fails, nothing is written and no
	            		   // message is shown.
	            		   boolean auth_succes =  mClassic.authenticateSectorWithKeyA(1,StaticLib.myNFCardKey);
	            		   if (auth_succes){
	                		   // sectorToBlock gives the first block of sector 1 (block 4 on a 1K
	                		   // card), so blocks 5 and 6 are cleared and block 7, the sector
	                		   // trailer holding the keys, is rewritten.
	                		   int bIndex  = mClassic.sectorToBlock(1);
	                		   mClassic.writeBlock(bIndex+1,StaticLib.nfcEmpty);
	                		   mClassic.writeBlock(bIndex+2,StaticLib.nfcEmpty);
	                		   mClassic.writeBlock(bIndex+3,StaticLib.KeyBlock);
	                		   Toast.makeText(myContext, "new card format ok. sector 1", Toast.LENGTH_SHORT).show();
	            		   }
							
						} catch (IOException e) {
							e.printStackTrace();
						}
        	    		
        	    	}    
        	    
        	    }
    	   }else{
		   
    		    // Same number rules as incNumber, so any number accepted here can later be
    		    // incremented.
    		    if (num==null || num.length()<5 || num.contains("-") || num.contains(".") || num.length()>15){
    			   Toast.makeText(myContext, getString(R.string.nfc_wrong_card_num), Toast.LENGTH_SHORT).show();
    			   return;
    		   }
    		   
    		    if (TagIntent!=null) {
        	    	mClassic = MifareClassic.get(this.TagIntent);
        	    	
        	    	if (mClassic!=null) {
        	     	   StringBuilder tag_info= new StringBuilder();
        	     	   // Each ID byte is written in hex without zero padding, e.g. bytes 0x04 and
        	     	   // 0xA1 give "4a1".
        	     	   byte[] tagId = tag.getId();
        	     	   for (byte aTagId:tagId) {
        	     		   tag_info.append(Integer.toHexString( aTagId & 0xFF));
        	     	   }
        	     	   // tagText was captured before this update, so the request carries the tag
        	     	   // text shown when the button was pressed.
        	     	   TagNo.setText(tag_info.toString());
        			
		
        			   if(StaticLib.isConnectedToInternet(this)) {
        				   HashMap<String, String> mRequestParams = new HashMap<String, String>();
        				   // Nothing is sent unless both the tag text and the number are
        				   // non-empty.
        				   if (tagText.length()>0 && num.length()>0) {
	        		   			mRequestParams.put("cardno", num);
	        		   			mRequestParams.put("cardTag", tagText);
	        		   			Log.d("key", " card_no "+num+" tag "+tagText);
	            					// When the server answers with close = 1, the response
	            					// listener shows success and increments the number field.
	            					sendCardLog_toServer(mRequestParams);
	            			   	Toast.makeText(this, "Амжилттай дамжууллаа  card_no : "+num+" tag :"+tagText, Toast.LENGTH_LONG).show();
	        			   }
	        			
        			   } else {
        				   Toast.makeText(this, getString(R.string.not_internet), Toast.LENGTH_LONG).show();
        			   }
        	    	} else {
        	    		cardName.setText(" Алдаа гарлаа.");
        	    	}
        	    } // Tag null
    	   }
	 }

    
    /**
     * Main read path: in new-card mode it looks the tag ID up on the server; otherwise it
     * authenticates sector 1 with the card key and decodes the stored id and code. If that key
     * fails, it tries the default key and formats the sector.
     */
    private void readTag(Intent intent) {

    	   EditText cardNo = (EditText)findViewById(R.id.txt_cardNum);
    	   TextView TagNo = (TextView)findViewById(R.id.txtNFC_tagno);
    	   TextView TagInfo = (TextView)findViewById(R.id.txtCardInfo);
    	   TextView cardName = (TextView)findViewById(R.id.txtCardName);
    	   Button btnSave = (Button)findViewById(R.id.bnt_saveCard);
    	   Button btnClear = (Button)findViewById(R.id.bnt_saveClear);
    	   
    	   // Buttons are reset on every read so they reflect only the card just presented.
    	   btnSave.setEnabled(false);
    	   btnClear.setEnabled(false);
    	   
    	   Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    	   // Kept for createTag, which runs later from a button press.
    	   TagIntent = tagFromIntent;
    	  
    	    if (tagFromIntent!=null) {
    	    	mClassic = MifareClassic.get(tagFromIntent);
    	    	if (mClassic!=null) {
     	   
    	     	   StringBuilder tag_info= new StringBuilder();
    	     	   byte[] tagId = tag.getId();
    	     	   for (byte aTagId:tagId) {
    	     		   tag_info.append(Integer.toHexString( aTagId & 0xFF));
    	     	   }
    	     	   TagNo.setText(tag_info.toString());
 				   
	        	   try {
						mClassic.connect();
	            	   Log.d(TAG, "blocks :"+mClassic.getBlockCount()+ " sectors 0 : "+mClassic.getBlockCountInSector(0));
	            	   // In new-card mode no sector is authenticated or read; only the tag ID is
	            	   // sent to the search endpoint and the save button is enabled.
	            	   if (newCardBox.isChecked()) {
	            		   // new card mode: look the tag up on the server
	            		   boolean auth_succes = true;
	            		   Log.d("key", " cardkeyff "+auth_succes);
	            		   if (auth_succes){
	                		   mClassic.sectorToBlock(1);
	                		   Toast.makeText(myContext, "auth change key ok 1", Toast.LENGTH_SHORT).show();
	                		   btnSave.setEnabled(true);
	                		   if(StaticLib.isConnectedToInternet(this)) {
	                			   HashMap<String, String> cRequestParams = new HashMap<String, String>();
	                			   if (tag_info.toString().length()>0) {
	                				   cRequestParams.put("tag", tag_info.toString());
	                				   Log.d("key", " tag "+tag_info.toString());
	                				   searchCard_toServer(cRequestParams);
	                			   }
	                		   } else {
	                			   Toast.makeText(this, getString(R.string.not_internet), Toast.LENGTH_LONG).show();
	                		   }
	            		   } else {
	                		   Toast.makeText(myContext, "auth error 1", Toast.LENGTH_SHORT).show();
	            		   }
	            	   }
	            	   else {
	            		   // A card already formatted by this app opens with the card key; failure
	            		   // falls through to the default-key branch below.
	            		   boolean auth_succes =  mClassic.authenticateSectorWithKeyA(1,StaticLib.myNFCardKey);
	            		   Log.d("key", " cardkey "+auth_succes);
	            		   if (auth_succes){
	                		   int bIndex  = mClassic.sectorToBlock(1);
	                		   // The block after the first block of sector 1 holds the id text;
	                		   // the first block is never read or written here.
	                		   String oldID = StaticLib.byteStr(mClassic.readBlock(bIndex+1));
	                		   
	                		   // Expected layout is A, id, B, code, C; e.g. "A10045B3C" yields id
	                		   // "10045" and code "3".
	                		   if (oldID.contains("A") && oldID.contains("B") && oldID.contains("C")) {
	                			   String id = StringUtils.substringBetween(oldID, "A", "B");
	                			   String nfc_asp = StringUtils.substringBetween(oldID, "B", "C");
	                			   
	                			   // Cards with another code clear the number field and show an
	                			   // error message instead of being logged.
	                			   if (nfc_asp.equals(asp)){ 
	                				   
	                			   cardNo.setText(id);
	                			   // The second data block holds the time of the last logged read
	                			   // as long bytes.
	                			   Long lastReadTime=StaticLib.bytesToLong(mClassic.readBlock(bIndex+2));
	                			   Long readTime=System.currentTimeMillis();

	                			   my_nfc_card card = null;
	                			   
	                			   // Unknown ids still get logged and printed below, but also
	                			   // enable save and clear so the card can be handled.
	                			   if (cardlist.containsKey(id)) {
	                				   card = cardlist.get(id);
	                				   cardName.setText(card.get_job()+"\n"+card.get_name());
	                			   }else {
		                			   cardName.setText(id+"\nБүртгэлгүй карт байна.");
		                			   btnSave.setEnabled(true);
		                			   btnClear.setEnabled(true);
	                			   }
	                			   
	                			   // log the card only if it was not read within the last MAX_DELAY ms
	                			   if ((System.currentTimeMillis()-lastReadTime)>MAX_DELAY) {
	        							// The new time is written to the card before logging, so
	        							// the next read within 5 seconds is skipped.
	        							mClassic.writeBlock(bIndex+2,StaticLib.longToBytes(readTime));
	        							db.addCardLog(id,tag_info.toString(),"R");
	        						   printTalon(id,"R",card);
	        						   // Uploads every entry of the local log, not only this read.
	        						   sendCardLog();
	        					   }
	                			   String before = StaticLib.longToStrDateTimeF(lastReadTime);
	                			   String now = StaticLib.longToStrDateTimeF(readTime);
	                			   TagInfo.setText("Өмнөх : "+before+"\nОдоо : "+now);
	                			   
	                			   }else{
	                				   cardNo.setText("");
	                				   TagInfo.setText("Бүртгэлгүй эсвэл буруу карт байна.");
	                			   }
	                			   
	                		   }else{
	                    		   // Sector 1 opened with the card key but lacks the markers, so
	                    		   // it is treated as a blank card ready to be saved.
	                    		   cardName.setText("Хоосон карт байна.");
	                    		   btnSave.setEnabled(true);
	                		   }
	                		   
	            		   } else {
	            			   // card still has the default key: format sector 1
	            			   auth_succes =  mClassic.authenticateSectorWithKeyA(1,StaticLib.myNFCkeyFF);
	            			   Log.d("key", " cardkeyff "+auth_succes);
	            			   if (auth_succes){
	            				   int bIndex  = mClassic.sectorToBlock(1);
	            				   // Same layout as the formatting in createTag: data blocks
	            				   // cleared and the trailer replaced with the card key block.
	            				   mClassic.writeBlock(bIndex+1,StaticLib.nfcEmpty);
	            				   mClassic.writeBlock(bIndex+2,StaticLib.nfcEmpty);
	            				   mClassic.writeBlock(bIndex+3,StaticLib.KeyBlock);
	            				   Toast.makeText(myContext, "new card format ok. sector 1", Toast.LENGTH_SHORT).show();
	            				   btnSave.setEnabled(true);
	            			   } else {
	            				   Toast.makeText(myContext, "auth error 1", Toast.LENGTH_SHORT).show();
	            			   }
	            		   } 
	            	   }
	            	   // Closed only when no exception occurred before this point.
	            	   mClassic.close();
    	    	}catch (IOException e) {
					e.printStackTrace();
	                Toast.makeText(myContext, "error sector: "+1, Toast.LENGTH_SHORT).show();
	                cardName.setText(" Алдаа гарлаа Err.");
					
	        	}
    	    	} else {
    	    		cardName.setText(" Алдаа гарлаа null.");
    	    	}
    	    } // Tag null
    }


    // server-ээс датагаа татах
    public void getDataFromServer() {
        // Downloads the full card list. Each row becomes a card in the in-memory map and the batch
        // is stored in the database; rows missing a field are skipped without notice.
        RequestQueue queue =  Volley.newRequestQueue(myContext);
    	HashMap<String, String> mRequestParams = new HashMap<String, String>();

    	CustomRequest jsObjRequest = new CustomRequest(
    			Request.Method.POST, "https://api.service.example/mercury.php/get_nfcdata", myIMEI,myDevId,myPass, mRequestParams,
    			new Response.Listener<JSONArray>() {
    				@Override
    				public void onResponse(JSONArray response) {
    					List<my_nfc_card> cards = new ArrayList<my_nfc_card>();
    					Log.d("response", response.toString());
	    				Log.d("message response", response.toString());
						for (int i=0;i<response.length();i++){
						       try {
						    	   JSONObject row = response.getJSONObject(i);
						    	   my_nfc_card crd = new my_nfc_card();
						    	   crd.set_id( row.getInt("id"));
						    	   crd.set_num(row.getString("num"));
						    	   crd.set_job(row.getString("job"));
						    	   crd.set_name(row.getString("fname") +" "+row.getString("lname"));
						    	   cards.add(crd);
						    	   // Keyed by the card number so readTag can find the holder by
						    	   // the id read from the card.
						    	   cardlist.put(crd.get_num(), crd);
						       } catch (Exception ex) {
						    	   
						       }
						}
						// The database is written only when at least one row parsed; the toast
						// reports the count.
						if (cards.size()>0) {
							Toast.makeText(myContext, "Картын мэдээлэл татагдлаа. нийт "+cards.size(), Toast.LENGTH_SHORT).show();
							db.addCartMulti(cards);
						} else {
							Toast.makeText(myContext, "Картын мэдээлэл байхгүй.", Toast.LENGTH_SHORT).show();
						}
   					  	Button btn = (Button)findViewById(R.id.btn_getdata);
   					  	btn.setEnabled(true);
    				}
    			}, new Response.ErrorListener() {
    				@Override
    				public void onErrorResponse(VolleyError error) {
    					Log.d("volley Error", error.toString());
    					Toast.makeText(myContext, getString(R.string.card_check_error), Toast.LENGTH_SHORT).show();
    					Button btn = (Button)findViewById(R.id.btn_getdata);
    					btn.setEnabled(true);
    				}
    			});
    	queue.add(jsObjRequest);
    }

    /**
     * Uploads the entire local card log as one JSON string under "cardLog"; it does nothing when
     * offline or when the log is empty.
     */
    public void sendCardLog(){

		if(StaticLib.isConnectedToInternet(this)) {
			HashMap<String, String> mRequestParams = new HashMap<String, String>();

			JSONArray cardLog = db.getCardLog();
			if (cardLog.length()>0) {
				mRequestParams.put("cardLog", cardLog.toString());
    			sendCardLog_toServer(mRequestParams);
			}

			}
    }        
    
    public void changeNameText(String text) {
    	TextView cardName = (TextView)findViewById(R.id.txtCardName);
   		cardName.setText(text);
    }
    
    public void changeTagText(String text) {
    	EditText cardNo = (EditText)findViewById(R.id.txt_cardNum);
   		cardNo.setText(text);
    }
    
    /**
     * Shared by number registration and log upload, so a success from either one shows the success
     * text and increments the number field.
     */
    private void sendCardLog_toServer(HashMap<String, String> mRequestParams ){
    	Log.d("get requist", mRequestParams.toString());
        // A new request queue is created for every call.
        RequestQueue queue =  Volley.newRequestQueue(this);
    	CustomRequest jsObjRequest = new CustomRequest(
    			Request.Method.POST, "https://api.service.example/mercury.php/card_register", myIMEI,myDevId,myPass, mRequestParams,
    			new Response.Listener<JSONArray>() {
    				@Override
    				public void onResponse(JSONArray response) {
    					Log.d("response", response.toString());
  				       try {
  				    	   // An empty response array throws JSONException here, which is caught
  				    	   // and only logged.
  				    	   JSONObject row = response.getJSONObject(0);
					       if (row.getInt("close")==1){
					    	   changeNameText("Амжилттай бүртгэгдлээ");
					    	   incNumber();
					       }
						} catch (JSONException e) {
							e.printStackTrace();
						}
    				}
    			}, new Response.ErrorListener() {
    				@Override
    				public void onErrorResponse(VolleyError error) {
    					Log.d("volley Error", error.toString());
    					Toast.makeText(myContext, getString(R.string.aldaa_datalist_send), Toast.LENGTH_SHORT).show();
    				}
    			});
    	queue.add(jsObjRequest);
    }
    
    // looks up a card by its tag on the server
    private void searchCard_toServer(HashMap<String, String> mRequestParams ){
    	Log.d("get requist", mRequestParams.toString());
        RequestQueue queue =  Volley.newRequestQueue(this);
    	CustomRequest jsObjRequest = new CustomRequest(
    			Request.Method.POST, "https://api.service.example/mercury.php/card_search", myIMEI,myDevId,myPass, mRequestParams,
    			new Response.Listener<JSONArray>() {
    				@Override
    				public void onResponse(JSONArray response) {
 				       try {
 					    	Log.d("response", response.toString());
 				    	   JSONObject row = response.getJSONObject(0);
 				    	   
					       // A close value of 1 means the tag is known; its number is then written
					       // into both the name label and the number field.
					       int success = row.getInt("close");
					       Log.d("response", "success : "+success);
					       if (success==1){
					    	   changeNameText(row.getString("num"));
					    	   changeTagText(row.getString("num"));
					       }else {
					    	   changeNameText("Бүртгэлгүй байна");
					       }
					       
						} catch (JSONException e) {
							e.printStackTrace();
						}
    				}
    			}, new Response.ErrorListener() {
    				@Override
    				public void onErrorResponse(VolleyError error) {
    					Log.d("volley Error", error.toString());
    					Toast.makeText(myContext, getString(R.string.aldaa_datalist_send), Toast.LENGTH_SHORT).show();
    				}
    			});
    	queue.add(jsObjRequest);
    }
}
