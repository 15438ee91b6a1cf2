/*
 * Looks up products by barcode text, typed into the code field or read from the back camera, shows
 * the name, price and stored amount for the current shop and action, and saves or clears a
 * quantity. onCreate loads the shop, the activity record and two product maps from ManagerDB.
 * onResume builds a new detector and camera source each time, and onPause releases the camera
 * source. The camera callback and the Enter key both go through findProduct, which sets
 * currentProduct; the quantity listener and both buttons read that shared state. Each save or
 * clear writes one ProductAmount through addOrUpdateProductAmount, and then updateTotal re-reads
 * the totals.
 */
package mn.btgt.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.HashMap;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.Product;
import mn.btgt.manager.database.ProductAmount;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.library.StaticLib;

public class barcodeScan extends Activity {
    /**
     * Request code sent with the storage and camera permission request in checkPrems.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    //variables
    SurfaceView surfaceView;
    private TextView txtBarcodeName;
    EditText txtBarcodeValue;
    private EditText txtPrice, txtQty;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SharedPreferences sharedPrefs;
    private Context myContext;
    private ManagerDB db;
    private Shop currentShop;
    private MyActivity myAct;
    private Product currentProduct;
    /**
     * Loaded from getShopUpdated in onCreate only when a shop was found, otherwise left null;
     * passed as-is to every addOrUpdateProductAmount call.
     */
    private HashMap<String, Boolean> updated_flds;
    /**
     * Keyed by product id and loaded with the shop's price category. The buttons change the amount
     * on these same ProductAmount objects before saving them, so a later scan of that product
     * shows the new amount.
     */
    private HashMap<Integer, ProductAmount> items;
    private long ctMS_start;
    private long ctMS_end;
    String intentData = "";
    boolean isEmail = false;
    /**
     * Preview size asked of each new CameraSource. It starts at 100 by 100, and surfaceChanged
     * replaces it with the surface's size, so only camera sources built on a later resume use that
     * size.
     */
    private int camer_w = 100;
    private int camer_h = 100;
    /**
     * Stays 0 when no shop was found, otherwise the shop's price id; passed to getAllProducts2
     * when loading items.
     */
    private Integer price_cat = 0;
    HashMap<String, Product> productsByCode;
    private int input_mode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_barcode_scan);
        myContext = getApplicationContext();
        currentProduct = null;

        sharedPrefs = getSharedPreferences("manager_preferences", Context.MODE_PRIVATE);
        String asp = sharedPrefs.getString("asp_id", "0");
        db = new ManagerDB(this, asp);

        Intent i = getIntent();
        String shop_id_str = i.getStringExtra("shop_id");
        int shop_id = 0;
        // Without a present, non-empty extra, shop_id stays 0 and currentShop stays null;
        // non-numeric text makes Integer.valueOf throw NumberFormatException.
        if (shop_id_str != null && !shop_id_str.isEmpty()) {
            shop_id = Integer.valueOf(shop_id_str);
            currentShop = db.getShopById(shop_id);
        }

        String action = i.getStringExtra("my_action");

        if(currentShop != null) {
            setTitle(getString(R.string.title_scan_barcode) + " : " + currentShop.get_name());
            price_cat = currentShop.get_price_id();
            updated_flds = db.getShopUpdated(shop_id);

        } else {
            setTitle(getString(R.string.title_scan_barcode));
        }

        // productsByCode is keyed by barcode text, and items is keyed by product id. findProduct needs both
        // to hold the product before it fills the fields.
        productsByCode = db.getProductsAllCode();
        // The activity record is fetched even when shop_id is 0, and the items and totals queries
        // use its shop id and action rather than the intent's values.
        myAct = db.getMyActivity(shop_id, action);
        items = db.getAllProducts2(myAct.get_shop_id(), myAct.get_action(), price_cat);
        // Must follow the myAct assignment, since initViews calls updateTotal, which reads myAct.
        initViews();
    }

    /***
     * Initialising front end view
     */
    private void initViews() {
        txtBarcodeValue = findViewById(R.id.txtBarcodeValue);
        txtBarcodeName = findViewById(R.id.txtBarcodeName);
        txtPrice = findViewById(R.id.txtPrice);
        txtQty = findViewById(R.id.txtQty);
        surfaceView = findViewById(R.id.surfaceView);
        final Button btnAction = (Button) findViewById(R.id.btnAddSave);
        final Button btnclearData = (Button) findViewById(R.id.btnclearData);
        updateTotal();
        // The key action is not checked, so one Enter press runs the lookup for both key down and
        // key up. A match moves focus to the price field and lets the key through, while a miss
        // consumes the key.
        txtBarcodeValue.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent evt) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (findProduct(txtBarcodeValue.getText().toString())) {
                        txtPrice.requestFocus();
                    } else {
                        currentProduct = null;
                        return true;
                    }
                }
                return false;
            }

        });

        txtPrice.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // While no product is selected, every key sent to the price field is consumed, so
                // no price can be typed, and the quantity field is cleared.
                if (currentProduct == null) {
                    txtQty.setText("");
                    return true;
                }
                return false;
            }
        });
        txtQty.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent evt) {
                // With no product selected, the quantity is cleared but the key is not consumed.
                if (currentProduct == null) {
                    txtQty.setText("");
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String tQ = txtQty.getText().toString();
                    double d = 0;
                    try {
                        // Text that fails to parse leaves d at 0, which the range check below
                        // rejects.
                        d = Double.valueOf(tQ);
                    } catch (Exception e) {
                        txtQty.setText("");
                    }
                    // reject quantities outside the allowed range
                    if (!(d >= 0.1 && d < 10000000 && tQ.length() <= 7)) {
                        // For example, "12.5" (4 characters) passes and the key goes on. "0.05" is
                        // below 0.1 and "12345678" has 8 characters, so both are cleared and the
                        // key is consumed; the largest accepted value is 9999999.
                        txtQty.setText("");
                        return true;
                    }
                }
                return false;
            }
        });

        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentProduct is non-null only after findProduct found an items entry for its
                // id, so pa is present here.
                if (currentProduct != null) {
                    ProductAmount pa = items.get(currentProduct.get_id());
                    String qty = txtQty.getText().toString();
                    // An empty quantity leaves the stored amount as it was, but the row is still
                    // saved and the totals are refreshed. A quantity outside the range the Enter key
                    // checks is cleared and nothing is saved.
                    if (qty != null && qty.length() > 0) {
                        double d = 0;
                        try {
                            // A parse failure leaves d at 0, so the range check rejects it; the
                            // limits are the same as in the Enter handler.
                            d = Double.valueOf(qty);
                        } catch (Exception e) {
                        }
                        if (!(d >= 0.1 && d < 10000000 && qty.length() <= 7)) {
                            txtQty.setText("");
                            return;
                        }
                        pa.set_amount(d);
                    }
                    db.addOrUpdateProductAmount(updated_flds, pa);
                    updateTotal();
                    Toast.makeText(myContext, R.string.camera_order_qty_saved, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(myContext, R.string.no_product_selected, Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnclearData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentProduct != null) {
                    ProductAmount pa = items.get(currentProduct.get_id());
                    // A zero amount makes findProduct show an empty quantity for this product on
                    // later lookups, since it fills the field only for amounts above 0.
                    pa.set_amount(0.);
                    db.addOrUpdateProductAmount(updated_flds, pa);
                    updateTotal();
                    txtQty.setText("");
                    Toast.makeText(myContext, R.string.camera_order_qty_cleared, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(myContext, R.string.no_product_selected, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPrems() {
        // requestPermissions is an API 23 method, matching the RequiresApi mark; both permissions
        // go in one request.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}
                , REQUEST_CAMERA_PERMISSION
        );
    }

    private void updateTotal() {
        // Reads the "qty" and "total" entries for myAct's shop and action and shows each through
        // StaticLib.formatNumber; the views are looked up again on every call.
        HashMap<String, Double> totals = db.getProductsTotal(myAct.get_shop_id(), myAct.get_action());
        TextView txtTotalQty = (TextView) findViewById(R.id.txtTotalQty);
        TextView txtTotalAmount = (TextView) findViewById(R.id.txtTotalAmount);

        txtTotalQty.setText(StaticLib.formatNumber(totals.get("qty")));
        txtTotalAmount.setText(StaticLib.formatNumber(totals.get("total")));
    }
    /***
     * This function initializes BarcodeDetector and CameraSource objects for the camera to
     * continuously scan for any barcodes available in it's frame
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initialiseDetectorsAndSources() {
        // Runs from onResume on every resume and builds a new detector and camera source each
        // time, because onPause releases the previous camera source.
        Log.d("scan log", "initialiseDetectorsAndSources ");
        Toast.makeText(getApplicationContext(), "Barcode scanner started", Toast.LENGTH_SHORT).show();

        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        // Requests the back camera with autofocus, 35 frames per second and a preview of camer_w
        // by camer_h, read at build time.
        cameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)

                .setRequestedFps(35.0f)
                .setRequestedPreviewSize(camer_w, camer_h)
                .setAutoFocusEnabled(true)
                .build();

        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.requestFocus();

            }
        });
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d("scan log", "surfaceCreated ");
                // Without the camera permission the camera is not started; it starts only when a
                // later surface is created with the permission granted.
                if (ActivityCompat.checkSelfPermission(barcodeScan.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                try {
                    surfaceView.setFocusable(true);
                    surfaceView.setFocusableInTouchMode(true);
                    cameraSource.start(surfaceView.getHolder());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Only the stored size changes; the running camera source keeps the size it was
                // built with.
                camer_w = width;
                camer_h = height;
                Log.d("scan log", "surfaceChanged f:" + format + " w:" + width + " h:" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d("scan log", "surfaceDestroyed ");
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
                Toast.makeText(getApplicationContext(), "To prevent memory leaks barcode scanner has been stopped", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Detections arrive outside the UI thread, so the view work below is posted to it
                // through txtBarcodeValue.post.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() != 0) {
                    txtBarcodeValue.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("scan log", barcodes.toString());

                            // Only the first detected barcode is used, and codes of 2 characters
                            // or fewer are ignored: "12" is skipped and "123" is looked up. Each
                            // frame that holds a barcode repeats the lookup.
                            String code = barcodes.valueAt(0).displayValue;
                            if (code.length() > 2) {
                                txtBarcodeValue.setText(code);

                                findProduct(code);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns true only when the code is in productsByCode and items has an entry for that product id. If
     * the code is known but has no items entry, only the name is shown, no product is selected and
     * false is returned.
     */
    private boolean findProduct(String code) {

        {
            if (productsByCode.containsKey(code)) {
                // found
                currentProduct = productsByCode.get(code);
                txtBarcodeValue.setTextColor(getResources().getColor(R.color.DarkGreen));
                txtBarcodeName.setText(currentProduct.get_name());
                if (items.containsKey(currentProduct.get_id())) {
                    Double d = items.get(currentProduct.get_id()).get_amount();
                    Double p = items.get(currentProduct.get_id()).get_price();
                    // An amount of 0 or less, such as 0 after a clear, shows an empty quantity;
                    // the price is always filled in.
                    if (d > 0) {
                        txtQty.setText(StaticLib.formatNumberInput(d));
                    } else {
                        txtQty.setText("");
                    }
                    txtPrice.setText(StaticLib.formatNumberInput(p));
                    return true;
                }
            } else {
                // Did not find.
                txtBarcodeValue.selectAll();
                txtBarcodeValue.setTextColor(getResources().getColor(R.color.Red));
                txtBarcodeName.setText(getResources().getString(R.string.no_product_selected));
                txtQty.setText("");
                txtPrice.setText("");
                currentProduct = null;
                return false;
            }
        }
        // Reached when the code is known but items has no entry for it. The name and green color
        // stay, while the quantity and price fields keep whatever text they held.
        currentProduct = null;
        return false;
    }

    // Release resource when app goes to background
    @Override
    protected void onPause() {
        super.onPause();
        // Releasing frees the camera and the detector; the next onResume builds both again.
        cameraSource.release();
    }

    // load again
    @Override
    protected void onResume() {
        super.onResume();
        initialiseDetectorsAndSources();
    }

    public void goBackCamera(View view) {
        finish();
    }
}
