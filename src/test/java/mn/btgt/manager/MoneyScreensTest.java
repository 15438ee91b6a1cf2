// The money and records screens (jobs P1-P7) against the stub server, the printer listener and the SMS shadow.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.MyActivity;
import mn.btgt.manager.database.Noatus;
import mn.btgt.manager.database.Report;
import mn.btgt.manager.database.Shop;
import mn.btgt.manager.stub.StubServer;

/**
 * Each test starts from a reset server and a fresh database holding the device login, the company
 * settings and shop 101. It then drives one screen through its buttons and checks the saved rows,
 * the server requests, the printed bytes or the sent SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyScreensTest {
    /**
     * Each pair is {server company field, local settings key}. setUp copies comp.getString(s[0])
     * into the database under s[1], so renaming a key on either side means changing it here.
     */
    private static final String[][] SETTINGS = {{"comp", "company"}, {"display_name", "username"}, {"rd", "company_rd"},
            {"head", "head"}, {"foot", "foot"}, {"PayCode", "PayCode"}, {"company_logo", "company_logo"}, {"printer_font", "printer_font"},
            {"printer_codepage", "printer_codepage"}, {"print_logo", "print_logo"}, {"label_cash", "label_cash"},
            {"label_cash_amt", "cash_amt"}, {"label_cash_info", "cash_info"}, {"label_cash_memo", "cash_memo"}, {"dds_zaalt", "show_zaalt"}};
    private StubServer server;
    private Application app;
    private ManagerDB db;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // Tests put their own lists into server.data, so the shared server from TestSupport is
        // reset before each one.
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // SEND_SMS is granted so the P1 SMS paths reach SmsManager, whose shadow the SMS test
        // reads back.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        JSONObject dev = server.data.getJSONArray("devices").getJSONObject(0);
        // The imei and password come from the server's first device, so the app logs in as a
        // device the server knows. printer_address and port 9100 send print jobs to the listener
        // whose bytes server.printed() returns.
        app.getSharedPreferences("manager_preferences", 0).edit().putString("asp_id", "42").putString("lang_view", "en")
                .putString("device_imei", dev.getString("imei")).putString("password", dev.getString("password"))
                .putString("printer_address", TestSupport.printerIp()).putInt("printer_port", 9100).commit();
        db = new ManagerDB(app, "42");
        db.addOrUpdateSettings("device_android_id", dev.getString("devId"));
        JSONObject comp = server.data.getJSONObject("companies").getJSONObject("42");
        for (String[] s : SETTINGS) db.addOrUpdateSettings(s[1], comp.getString(s[0]));
        JSONObject s101 = server.data.getJSONArray("shops").getJSONObject(0);
        Shop shop = new Shop();
        shop.set_id(s101.getInt("id"));
        shop.set_name(s101.getString("name"));
        // two meters of the shop (hot, then cold water) and the billing month, as the server keeps them in longstr
        shop.setLongstr(s101.getString("longstr") + "^wbsDtl0:A1,Hot,120.0,120|^wbsDtl1:B1,Pure,50.0,50|^month:2024-05");
        // Shop 101 is stored with its extended longstr before any activity is built, since the
        // payment screens read its meters and month from it.
        db.addShop(shop);
    }

    private <T extends Activity> T start(Class<T> c, String shopId) {
        Intent i = new Intent(app, c);
        // Shop extras are added only for a non-null shopId; the statement, report and receipt
        // screens are started with null.
        if (shopId != null) i.putExtra("shop_id", shopId).putExtra("shop_name", "Nomin Shop");
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Clicks the button showing text res, as the user would (its XML onClick included). */
    private static void click(Activity a, int res) {
        // The assertion fails when no button shows that text or when its click ran no listener.
        assertTrue(click(a.getWindow().getDecorView(), a.getString(res)));
    }

    /**
     * Depth-first search of the view tree that clicks the first Button whose text equals the given
     * text. performClick returns true only when a click listener ran, so a matching button without
     * a listener does not end the search.
     */
    private static boolean click(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Answers the newest AlertDialog, then idles the main looper so that work posted by the button
     * handler runs before the test goes on.
     */
    private static void answer(boolean yes) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String printed() {
        // ISO-8859-1 maps each byte to exactly one char, so the raw printer bytes can be searched
        // for ASCII text without decoding errors.
        return new String(server.printed(), StandardCharsets.ISO_8859_1);
    }

    /** Waits for the printer listener to have received every part (ASCII text of the receipt). */
    private void assertPrinted(String... parts) {
        // printed() reads the listener's bytes anew on each poll. The final assertion reports the
        // whole printout when a part is missing.
        java.util.function.BooleanSupplier all = () -> java.util.Arrays.stream(parts).allMatch(printed()::contains);
        TestSupport.waitFor(all, 5000);
        assertTrue(printed(), all.getAsBoolean());
    }

    private static ExpandableListAdapter list(Activity a, int id) {
        return ((ExpandableListView) a.findViewById(id)).getExpandableListAdapter();
    }

    /** The child row of group g, with its print button pressed when print is set; returns its text. */
    private static String child(Activity a, int id, int g, boolean print) {
        // Builds child 0 of group g with no recycled view and the list itself as parent.
        View row = list(a, id).getChildView(g, 0, true, null, (ViewGroup) a.findViewById(id));
        if (print) row.findViewById(R.id.print_history).performClick();
        return ((TextView) row.findViewById(R.id.history_content)).getText().toString();
    }

    /** The payment screen as the shop screen opens it (balance as a boxed Double). */
    private PaymentActivity payment() {
        // The cast selects the putExtra(String, Serializable) overload, so the balance arrives as
        // a boxed Double.
        Intent i = new Intent(app, PaymentActivity.class).putExtra("shop_id", "101").putExtra("shop_name", "Nomin Shop")
                .putExtra("balance", (Serializable) Double.valueOf(15000));
        return Robolectric.buildActivity(PaymentActivity.class, i).setup().get();
    }

    private PaymentActivity computed(String hot, String pure) {
        // show_zaalt "1" makes the screen show the meter rows in zaalt_layer. Children 1 and 3 are
        // the reading fields of the hot and the pure meter, in longstr order.
        db.addOrUpdateSettings("show_zaalt", "1");
        PaymentActivity a = payment();
        LinearLayout meters = a.findViewById(R.id.zaalt_layer);
        ((EditText) meters.getChildAt(1)).setText(hot);
        ((EditText) meters.getChildAt(3)).setText(pure);
        // The button is disabled while compute_total is pending, which is why callers wait for it
        // to be enabled again.
        a.findViewById(R.id.btn_compute).performClick();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void p1_meterReadingsComputedSavedAndReceiptPrinted() throws Exception {
        PaymentActivity a = computed("130", "70");
        TestSupport.waitFor(() -> a.findViewById(R.id.btn_compute).isEnabled(), 20000);
        // 10 m3 hot at 2500, 20 m3 cold at 1000, 30 m3 waste at 400 = 57000 + 10% VAT, base 2200, receipt 110, resource tax 30 x 50
        StubServer.Req r = server.last("compute_total");
        assertTrue(r.param("zaalt").contains("A1,Hot,120.0,130|"));
        // The first dialog is answered yes, choosing the e-receipt. The amount is 57000 + 5700 VAT
        // + 2200 + 110 + 1500 = 66510; without the resource tax it is 65010; the balance is 15000
        // + 66510 = 81,510.
        answer(true);
        assertEquals("66510.0", text(a, R.id.txtPaymentAmount));
        assertEquals("65010.0", text(a, R.id.txtPaymentAmountNoat));
        assertEquals("81,510", text(a, R.id.txtBalanceTotal));

        click(a, R.string.pay_save);
        answer(true);
        TestSupport.waitFor(a::isFinishing, 20000);
        MyActivity saved = db.getMyActivity(101, "payment");
        assertEquals(66510.0, saved.getTotal_price(), 0.001);
        assertTrue(saved.get_usersign().contains("A1,Hot,120.0,130|\n"));
        StubServer.Req b = server.last("barimt_billing_send2");
        // The receipt request carries 59100 plus 5910 VAT, which makes the 65010 shown without the
        // resource tax; its value field holds the shop code and name.
        assertEquals(59100.0, Double.parseDouble(b.param("total")), 0.01);
        assertEquals(5910.0, Double.parseDouble(b.param("noat")), 0.01);
        assertEquals("A101 Nomin Shop", b.param("value"));
        Noatus n = db.getNoatus().get(0);
        assertEquals(59100.0, n.get_total(), 0.01);
        // The stored receipt's loto and ddtd must appear in the printed bytes, together with the
        // shop code.
        assertPrinted(n.get_loto(), n.get_ddtd(), "A101");
        assertEquals(app.getString(R.string.alert_successful_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void p1_receiptBySmsIsNotPrintedAndUsageSmsNeedsCompute() throws Exception {
        // A reading of 125 against the meter start of 120 gives the 5.0 m3 of hot water in the
        // usage SMS.
        PaymentActivity a = computed("125", "50");
        TestSupport.waitFor(() -> a.findViewById(R.id.btn_compute).isEnabled(), 20000);
        answer(true);
        click(a, R.string.pay_sms_usage);
        String usage = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        assertTrue(usage.contains("Kod : A101") && usage.contains("Hot 5.0 m3"));
        ((android.widget.CheckBox) a.findViewById(R.id.chkNoatusSms)).setChecked(true);
        click(a, R.string.pay_save);
        answer(true);
        TestSupport.waitFor(a::isFinishing, 20000);
        String sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        assertEquals("99112233", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(sms.contains(db.getNoatus().get(0).get_loto()));
        assertEquals(0, server.printed().length);
    }

    @Test
    public void p1_readingBelowStartIsRefusedAndWrongPayCodeIsNotConfigured() throws Exception {
        // 119 is below the meter start of 120, so no compute_total request is made and the button
        // stays enabled.
        PaymentActivity a = computed("119", "50");
        assertNull(server.last("compute_total"));
        assertTrue(a.findViewById(R.id.btn_compute).isEnabled());
        // With a PayCode that differs from the company data, the receipt request ends in
        // alert_not_configured. The screen then stays open and no receipt is stored.
        db.addOrUpdateSettings("PayCode", "OTHER");
        PaymentActivity b = computed("120", "50");
        TestSupport.waitFor(() -> b.findViewById(R.id.btn_compute).isEnabled(), 20000);
        answer(true);
        click(b, R.string.pay_save);
        answer(true);
        TestSupport.waitFor(() -> server.last("barimt_billing_send2") != null, 20000);
        TestSupport.waitFor(() -> ShadowToast.showedToast(app.getString(R.string.alert_not_configured)), 5000);
        assertFalse(b.isFinishing());
        assertTrue(db.getNoatus().isEmpty());
    }

    @Test
    public void p1_withoutMetersPaymentSavedWithBillPreviewAndNoReceipt() {
        // No meter readings are entered here. After the answer is no, the amount without the
        // resource tax stays empty.
        PaymentActivity a = payment();
        a.findViewById(R.id.btn_compute).performClick();
        TestSupport.waitFor(() -> a.findViewById(R.id.btn_compute).isEnabled(), 20000);
        answer(false);
        assertEquals("", text(a, R.id.txtPaymentAmountNoat));
        click(a, R.string.pay_save);
        // base charge 2200 and receipt fee 110 only; the preview adds the earlier balance
        assertEquals(2310.0, db.getMyActivity(101, "payment").getTotal_price(), 0.001);
        // The preview adds the earlier balance: 15000 + 2310 = 17,310.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Нийт төлөх: 17,310"));
        assertNull(server.last("barimt_billing_send2"));
        assertFalse(a.isFinishing()); // the preview stays until it is answered
        // Only answering the preview prints the bill and closes the screen.
        answer(true);
        assertPrinted("A101");
        assertTrue(a.isFinishing());
    }

    @Test
    public void p1_unparsableReadingAndQuantityAreNotStored() {
        PaymentActivity a = computed("130", "70");
        TestSupport.waitFor(() -> a.findViewById(R.id.btn_compute).isEnabled(), 20000);
        answer(false); // no e-receipt; the month total stays in the payment box
        ((EditText) ((LinearLayout) a.findViewById(R.id.zaalt_layer)).getChildAt(1)).setText(".");
        ((EditText) a.findViewById(R.id.txtZaaltOther_hot)).setText(".");
        click(a, R.string.pay_save);
        assertTrue(db.getMyActivity(101, "payment").get_usersign().startsWith("A1,Hot,120.0,130.0|\n"));
        LinearLayout meters = payment().findViewById(R.id.zaalt_layer);
        assertEquals("130.0", ((EditText) meters.getChildAt(1)).getText().toString());
    }

    @Test
    public void p2_cashPaymentSavedThenDeleted() {
        Payment2Activity a = start(Payment2Activity.class, "101");
        // The title is the label_cash setting copied from the company data in setUp.
        assertEquals("Cash", text(a, R.id.paymentCashAct_title));
        ((EditText) a.findViewById(R.id.inp_amount)).setText("15000");
        ((EditText) a.findViewById(R.id.inp_comment)).setText("paid in cash");
        click(a, R.string.pay_save);
        assertEquals(15000.0, db.getMyActivity(101, "payment").getTotal_price(), 0.001);
        assertTrue(a.isFinishing());

        Payment2Activity b = start(Payment2Activity.class, "101");
        // Reopening prefills the saved amount with no decimal part. Saving an empty amount then
        // stores 0 instead of keeping the old payment.
        assertEquals("15000", text(b, R.id.inp_amount));
        ((EditText) b.findViewById(R.id.inp_amount)).setText("");
        click(b, R.string.pay_save);
        assertEquals(0.0, db.getMyActivity(101, "payment").getTotal_price(), 0.001);
    }

    @Test
    public void p2_fractionKeptWhenSavedUnedited() {
        Payment2Activity a = start(Payment2Activity.class, "101");
        ((EditText) a.findViewById(R.id.inp_amount)).setText("1250.75");
        click(a, R.string.pay_save);
        // Saving a second time without editing must keep 1250.75, so the prefilled text must not
        // round it.
        click(start(Payment2Activity.class, "101"), R.string.pay_save);
        assertEquals(1250.75, db.getMyActivity(101, "payment").getTotal_price(), 0.001);
    }

    @Test
    public void p3_historyDownloadedCachedAndPrinted() {
        HistoryActivity a = start(HistoryActivity.class, "101");
        // rec_refresh downloads the shop's history, stores both entries in the database and labels
        // each group "day : type".
        click(a, R.string.rec_refresh);
        TestSupport.waitFor(() -> list(a, R.id.history_list).getGroupCount() == 2, 20000);
        assertEquals("2024-05-09 : payment", list(a, R.id.history_list).getGroup(0));
        assertEquals(2, db.getHistoryByShop(101).size());
        assertEquals("Cash 15,000", child(a, R.id.history_list, 0, true));
        // The print button sends the entry text followed by a line with the shop's name and phone.
        assertPrinted("Cash 15,000", "Nomin Shop 99112233");
    }

    @Test
    public void p4_loansOfTheShopInTheIntentListedAndPrinted() {
        LoanActivity a = start(LoanActivity.class, "101");
        click(a, R.string.rec_refresh);
        TestSupport.waitFor(() -> list(a, R.id.history_list).getGroupCount() == 2, 20000);
        // The loan screen queries the history endpoint with the shop_id from its intent.
        assertEquals("101", server.last("history").param("shop_id"));
        child(a, R.id.history_list, 1, true);
        assertPrinted("Water 0.5L 24 x 800");
    }

    @Test
    public void p3p4_entriesOfOneDayAndTypeKeptApartAndEmptyReplyEmptiesTheList() throws Exception {
        // The history gets a second entry with the same shop, day and type as an existing payment,
        // so three groups must appear with both texts kept apart. The list is put back on each
        // pass because the loop empties it afterwards.
        JSONArray history = server.list("history").put(new JSONObject().put("asp", "42").put("shop", 101)
                .put("day", "2024-05-09").put("type", "payment").put("text", "Card 5,000"));
        for (Class<? extends Activity> c : java.util.Arrays.asList(HistoryActivity.class, LoanActivity.class)) {
            server.data.put("history", history);
            Activity a = start(c, "101");
            click(a, R.string.rec_refresh);
            TestSupport.waitFor(() -> list(a, R.id.history_list).getGroupCount() == 3, 20000);
            java.util.Set<String> shown = new java.util.HashSet<>();
            for (int g = 0; g < 3; g++) shown.add(child(a, R.id.history_list, g, false));
            assertTrue(shown.toString(), shown.contains("Cash 15,000") && shown.contains("Card 5,000"));
            // An empty reply must clear the groups already shown rather than leave them.
            server.data.put("history", new JSONArray());
            click(a, R.string.rec_refresh);
            TestSupport.waitFor(() -> list(a, R.id.history_list).getGroupCount() == 0, 20000);
            assertEquals(0, list(a, R.id.history_list).getGroupCount());
        }
    }

    @Test
    public void p5_statementListedWithRunningBalance() {
        DansActivity a = start(DansActivity.class, null);
        // Before any refresh, the list shows a single placeholder child with lbl_empty_activity.
        assertEquals(app.getString(R.string.lbl_empty_activity), child(a, R.id.dans_list, 0, false));
        click(a, R.string.rec_refresh);
        TestSupport.waitFor(() -> list(a, R.id.dans_list).getGroupCount() == 2, 20000);
        // Each group reads "day amount" with two decimals, and each child adds the running balance
        // after its row.
        assertEquals("2024-05-04 -20,000.00", list(a, R.id.dans_list).getGroup(1));
        assertEquals("Refund to Sansar Market\nBalance: 130,000.00", child(a, R.id.dans_list, 1, false));
    }

    @Test
    public void p5_rowsOfOneHeaderKeptApartAndEmptyReloadEmptiesTheList() throws Exception {
        // A second -20,000 row after the one leaving 130,000 must show 130,000 - 20,000 = 110,000,
        // and both rows keep their own texts even though they share a header.
        server.list("statement").put(new JSONObject().put("asp", "42").put("shop", 101).put("day", "2024-05-04")
                .put("amt", -20000).put("text", "Refund to Nomin Shop"));
        DansActivity a = start(DansActivity.class, null);
        click(a, R.string.rec_refresh);
        TestSupport.waitFor(() -> list(a, R.id.dans_list).getGroupCount() == 3, 20000);
        assertEquals("Refund to Sansar Market\nBalance: 130,000.00", child(a, R.id.dans_list, 1, false));
        assertEquals("Refund to Nomin Shop\nBalance: 110,000.00", child(a, R.id.dans_list, 2, false));
        server.data.put("statement", new JSONArray());
        click(a, R.string.rec_refresh);
        // An empty reply gives no group count to wait for, so the test waits until the progress
        // dialog closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> !progress.isShowing(), 20000);
        assertEquals(0, ((ExpandableListView) a.findViewById(R.id.dans_list)).getCount());
    }

    /**
     * Opens a button's date dialog and sets its date. The month is zero-based, as in
     * DatePickerDialog, so 4 shows as 05 in the button text.
     */
    private static void pick(Activity a, int button, int y, int m, int d) {
        a.findViewById(button).performClick();
        DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
        p.updateDate(y, m, d);
        p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void p6_reportOfTheDateRangeDownloadedPrintedAndLocalLogCleared() {
        java.util.List<Report> local = new java.util.ArrayList<>();
        // This local row is shown with the downloaded reports. After the log is cleared, the list
        // loses one group and the row's get_server is 1.
        local.add(new Report(0, 0, "2024-05-02", "sell", "local sale log"));
        db.addOrUpdateReports(local);
        ReportActivity a = start(ReportActivity.class, null);
        pick(a, R.id.btn_day1, 2024, 4, 1);
        pick(a, R.id.btn_day2, 2024, 4, 10);
        assertEquals("2024-05-10", text(a, R.id.btn_day2));
        click(a, R.string.rec_refresh);
        TestSupport.waitFor(() -> list(a, R.id.report_list).getGroupCount() == 3, 20000);
        // the range's ends are included; 2024-05-20 lies outside it
        assertEquals("Тайлан : order", list(a, R.id.report_list).getGroup(1));
        assertEquals("Sales 2024-05-01: 19,200", child(a, R.id.report_list, 0, true));
        // The printout must contain both the row text and the header text asserted next to it.
        assertPrinted("Stub Trade", "Sales 2024-05-01: 19,200");

        click(a, R.string.rec_clear_log);
        answer(true);
        assertEquals(2, list(a, R.id.report_list).getGroupCount());
        assertEquals(1, db.getReportLog().get(0).get_server());
    }

    @Test
    public void p6_twoReportsOfOneTypeKeptApartAndEmptyRangeEmptiesTheList() {
        ReportActivity a = start(ReportActivity.class, null);
        pick(a, R.id.btn_day1, 2024, 4, 1);
        // This wider range takes in a third report, so two reports of one type must show as
        // separate groups. A later range with no reports must empty the list.
        pick(a, R.id.btn_day2, 2024, 4, 20);
        click(a, R.string.rec_refresh);
        TestSupport.waitFor(() -> list(a, R.id.report_list).getGroupCount() == 3, 20000);
        assertEquals("Sales 2024-05-01: 19,200", child(a, R.id.report_list, 0, false));
        assertEquals("Sales 2024-05-20: 7,500", child(a, R.id.report_list, 2, false));
        pick(a, R.id.btn_day1, 2024, 5, 1);
        pick(a, R.id.btn_day2, 2024, 5, 2);
        click(a, R.string.rec_refresh);
        TestSupport.waitFor(() -> list(a, R.id.report_list).getGroupCount() == 0, 20000);
        assertEquals(0, list(a, R.id.report_list).getGroupCount());
    }

    @Test
    public void p7_receiptsOfTheDayDownloadedAndReprinted() throws Exception {
        // Today's date, in the same yyyy-MM-dd form as the request's day1.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        JSONObject r = new JSONObject().put("asp", "42").put("day", today).put("rd", "").put("code", "STUB").put("value", "A101 Nomin Shop")
                .put("title", today + " 10:00 #1").put("loto", "AB12345678").put("qrdata", "QR-1").put("ddtd", "000000000000000000012345678901234")
                .put("total", 1100.0).put("qty", 1).put("phead", "E-receipt #1\n").put("prows", "Water x 1\n").put("pfoot", "Total: 1,100.00");
        // The two receipts differ only in day and title, and only the one dated today is listed.
        server.data.put("receipts", new JSONArray().put(r).put(new JSONObject(r.toString()).put("day", "2024-05-01").put("title", "old")));
        NoatusActivity a = start(NoatusActivity.class, null);
        click(a, R.string.rec_refresh);
        TestSupport.waitFor(() -> list(a, R.id.report_list).getGroupCount() == 1, 20000);
        assertEquals(today, server.last("noatus_json").param("day1"));
        assertEquals(today + " 10:00 #1", list(a, R.id.report_list).getGroup(0));
        child(a, R.id.report_list, 0, true);
        // The reprint holds the loto and the row of the stored receipt, plus "Thank you", which
        // the receipt row itself does not contain.
        assertPrinted("AB12345678", "Water x 1", "Thank you");
    }
}
