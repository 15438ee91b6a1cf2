// Tests of the barcode order screen (job T10): a scanned or typed code sets a product's quantity on the sell screen.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.ProductAmount;
import mn.btgt.manager.stub.StubServer;

/**
 * Runs under Robolectric, so activities and the database work on the JVM. Each test starts from a
 * reset stub server and a freshly seeded database.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {
    StubServer server;
    ManagerDB db;
    ActivityController<SellActivity> sell;

    @Before
    public void start() throws Exception {
        server = TestSupport.server();
        // Clears what an earlier test left on the shared stub server.
        server.reset();
        // The tests rely on the seeded shop 101 and on products 101 and 102 carrying the barcodes
        // scanned below.
        db = SellActivityTest.seed(server.data);
        // Granted up front, so the scan screen opens the camera without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The scan screen as the sell screen's camera button opens it. */
    barcodeScan scanFromSell() throws Exception {
        sell = Robolectric.buildActivity(SellActivity.class, SellActivityTest.intent("sell", SellActivityTest.shop(server.data, 101), "null")).setup();
        // Lets queued work finish before the camera button is clicked.
        SellActivityTest.idle(0);
        sell.get().findViewById(R.id.btn_cameraOrder).performClick();
        Intent i = shadowOf(sell.get()).getNextStartedActivity();
        assertEquals(barcodeScan.class.getName(), i.getComponent().getClassName());
        // Pausing the sell screen matches it going to the background, and the first test resumes
        // it later to check what it shows.
        sell.pause();
        return Robolectric.buildActivity(barcodeScan.class, i).setup().get();
    }

    /**
     * Reads the saved sell quantity of a product in shop 101; it is 0 when the product has no row.
     */
    double amount(int product) {
        for (ProductAmount pa : db.getProductAmountData(101, "sell")) if (pa.get_product_id() == product) return pa.get_amount();
        return 0;
    }

    @Test
    public void aScannedOrTypedCodeSetsTheQuantity() throws Exception {
        barcodeScan s = scanFromSell();
        // The stubbed detector delivers this code as if the camera had read it.
        BarcodeDetector.scan(new Barcode("8650000000028"));
        SellActivityTest.idle(0);
        assertEquals("Juice 1L", ((TextView) s.findViewById(R.id.txtBarcodeName)).getText().toString());
        ((EditText) s.findViewById(R.id.txtQty)).setText("3");
        s.findViewById(R.id.btnAddSave).performClick();
        assertEquals(3.0, amount(101), 0);

        EditText code = s.findViewById(R.id.txtBarcodeValue);
        code.setText("8650000000003");
        // Enter on the code field looks the code up, just like a scan.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Milk 1L", ((TextView) s.findViewById(R.id.txtBarcodeName)).getText().toString());
        ((EditText) s.findViewById(R.id.txtQty)).setText("2");
        s.findViewById(R.id.btnAddSave).performClick();
        s.findViewById(R.id.btnclearData).performClick();
        // Milk was saved with 2, so 0 here shows that the clear button also removes the saved
        // quantity.
        assertEquals(0.0, amount(102), 0);
        s.goBackCamera(null);

        // back on the sell screen the list shows the scanned quantity
        sell.resume();
        SellActivityTest.idle(0);
        // The child at group 0, position 1 of the sell list carries the 3 saved for juice from the
        // scan screen.
        assertEquals(3.0, ((ProductAmount) sell.get().exAdapter.getChild(0, 1)).get_amount(), 0);
    }

    @Test
    public void saveKeepsOnlyAValidQuantityOfAListedProduct() throws Exception {
        // a hidden product still has its barcode but no row to hold a quantity
        db.getWritableDatabase().execSQL("UPDATE products SET status=0 WHERE _id=102");
        barcodeScan s = scanFromSell();
        BarcodeDetector.scan(new Barcode("8650000000003"));
        SellActivityTest.idle(0);
        s.findViewById(R.id.btnAddSave).performClick();
        assertEquals(s.getString(R.string.no_product_selected), ShadowToast.getTextOfLatestToast());
        // a quantity typed without Enter gets the same range check as with it
        BarcodeDetector.scan(new Barcode("8650000000028"));
        SellActivityTest.idle(0);
        // "." holds no digits and 12345678 lies outside the accepted range, so each is rejected
        // and the field emptied.
        for (String qty : new String[]{".", "12345678"}) {
            ((EditText) s.findViewById(R.id.txtQty)).setText(qty);
            s.findViewById(R.id.btnAddSave).performClick();
            assertEquals("", ((EditText) s.findViewById(R.id.txtQty)).getText().toString());
        }
        // Neither rejected quantity reached the database.
        assertEquals(0.0, amount(101), 0);
    }

    @Test
    public void anUnknownCodeSelectsNothing() throws Exception {
        barcodeScan s = scanFromSell();
        // No seeded product has this code, so the name shows the no-selection text and saving only
        // raises a toast.
        BarcodeDetector.scan(new Barcode("4000000000000"));
        SellActivityTest.idle(0);
        assertEquals(s.getString(R.string.no_product_selected), ((TextView) s.findViewById(R.id.txtBarcodeName)).getText().toString());
        s.findViewById(R.id.btnAddSave).performClick();
        assertEquals(s.getString(R.string.no_product_selected), ShadowToast.getTextOfLatestToast());
    }
}
