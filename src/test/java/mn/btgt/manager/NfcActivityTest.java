// The NFC card screen (M8): card holders, a card read (logged, printed, registered) and a new card's registration.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareClassic;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.library.StaticLib;
import mn.btgt.manager.stub.ShadowMifareCard;
import mn.btgt.manager.stub.StubServer;

/**
 * Each test runs the card screen against the stub server and the MIFARE card shadow, starting from
 * the registered device's database. A tap reaches the activity as a new intent carrying a shadow
 * tag, and what a card holds lives in the shadow's blocks for that UID between taps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMifareCard.class)
public class NfcActivityTest {
    /**
     * The screen writes the tag as each byte's hex with no leading zero: 0x04, 0xA1, 0x2B, 0x3C
     * give "4a12b3c", just as {5, 6, 7, 8} give "5678" in the new-card test.
     */
    static final byte[] UID = {0x04, (byte) 0xA1, 0x2B, 0x3C}; // tag "4a12b3c", card 10001 of stubs/data.json
    private StubServer s;
    private ManagerDB db;
    private ActivityController<nfcActivity> c;

    private nfcActivity open() throws Exception {
        s = LoginActivityTest.server();
        ShadowMifareCard.reset();
        db = LoginActivityTest.registered();
        // The printer address and port are stored before the activity is built, so they are
        // already in place whenever the screen reads them.
        LoginActivityTest.prefs().edit().putString("printer_address", TestSupport.printerIp()).putInt("printer_port", 9100).commit();
        c = Robolectric.buildActivity(nfcActivity.class).setup();
        ImageView logo = c.get().findViewById(R.id.myLogoPrint);
        // Waits up to 10 s for the print logo to reach its view, so no test starts while the
        // screen is still loading it.
        TestSupport.waitFor(() -> logo.getDrawable() != null, 10000);
        return c.get();
    }

    private void tap(byte[] uid) {
        // Each tap hands the running activity a fresh ACTION_TECH_DISCOVERED intent through the
        // controller, as Android does for a screen that is already in front.
        c.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowMifareCard.tag(uid)));
    }

    /** Writes the card's owner into sector 1 with the card key, as the company's issuing station does. */
    private static void issue(byte[] uid, String text) throws Exception {
        // The shadow keeps blocks per UID, so writing through a new MifareClassic for the same UID
        // changes the card the activity reads on the next tap.
        MifareClassic m = MifareClassic.get(ShadowMifareCard.tag(uid));
        m.connect();
        // Authenticating with the app's card key succeeds only because an earlier tap already
        // formatted sector 1 with it.
        assertTrue(m.authenticateSectorWithKeyA(1, StaticLib.myNFCardKey));
        // Block 5 is the second block of sector 1, which holds blocks 4 to 7 on a MIFARE Classic
        // 1K. The ASCII text is zero-padded to the 16-byte block size, so a 10-character owner
        // fills 10 bytes followed by 6 zeros.
        m.writeBlock(5, Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), 16));
        m.close();
    }

    private String printed() {
        // ISO-8859-1 maps each printed byte to exactly one character, so printer control bytes
        // never make the decode fail and searches stay byte-exact.
        return new String(s.printed(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void readACardLogsPrintsAndRegistersTheRead() throws Exception {
        nfcActivity a = open();
        // The card download has to come first: the read below takes the job and name of card 10001
        // from the two cards it stores.
        a.findViewById(R.id.btn_getdata).performClick();
        TestSupport.waitFor(() -> db.getCards().size() == 2, 10000);
        assertEquals("Driver", db.getCards().get("10001").get_job());

        tap(UID); // a blank card gets the card key
        // The owner is written only after formatting, using the key the first tap set. The second
        // tap is the read under test.
        assertEquals("new card format ok. sector 1", ShadowToast.getTextOfLatestToast());
        issue(UID, "A10001B42C");
        tap(UID);

        assertEquals("10001", LoginActivityTest.text(a.getWindow().getDecorView(), R.id.txt_cardNum));
        assertEquals("Driver\nBat Erdene", LoginActivityTest.text(a.getWindow().getDecorView(), R.id.txtCardName));
        assertEquals("4a12b3c", db.getCardLog().getJSONObject(0).getString("tag"));
        // The upload to the server's cardlog and the print both happen in the background, so they
        // are polled together for up to 10 s.
        TestSupport.waitFor(() -> s.data.optJSONArray("cardlog") != null && printed().contains("10001"), 10000);
        assertEquals("10001", s.data.getJSONArray("cardlog").getJSONObject(0).getString("num"));
        assertTrue(printed().contains("10001"));
    }

    @Test
    public void cardBlocksAndTheReadDelay() throws Exception {
        nfcActivity a = open();
        tap(UID);
        // The card is opened after the first tap: the default key no longer opens sector 1, so
        // formatting replaced key A.
        MifareClassic m = MifareClassic.get(ShadowMifareCard.tag(UID));
        m.connect();
        assertFalse(m.authenticateSectorWithKeyA(1, MifareClassic.KEY_DEFAULT));
        issue(UID, "A10001B42C");
        tap(UID);
        // Block 6 holds the time of the last read in epoch milliseconds, and the read just made
        // must be less than a minute old.
        long read = StaticLib.bytesToLong(ShadowMifareCard.blocks(UID)[6]);
        assertTrue(System.currentTimeMillis() - read < 60000);

        tap(UID); // within MAX_DELAY: neither logged nor printed again
        assertEquals(1, db.getCardLog().length());
        // Block 6 is unchanged, so the time of the first read is kept and the delay still counts
        // from it.
        assertEquals(read, (long) StaticLib.bytesToLong(ShadowMifareCard.blocks(UID)[6]));

        issue(UID, "A10001B43C"); // another company's card
        tap(UID);
        // A card whose text names another company clears the card number and shows the message
        // asserted next.
        assertEquals("", LoginActivityTest.text(a.getWindow().getDecorView(), R.id.txt_cardNum));
        assertEquals("Бүртгэлгүй эсвэл буруу карт байна.", LoginActivityTest.text(a.getWindow().getDecorView(), R.id.txtCardInfo));

        a.findViewById(R.id.bnt_saveClear).performClick(); // formatting is for company 1 only
        assertEquals("Not allowed. only for admins.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerANewCard() throws Exception {
        nfcActivity a = open();
        byte[] uid = {0x05, 0x06, 0x07, 0x08};
        ((CheckBox) a.findViewById(R.id.nfc_newcard)).setChecked(true);
        // With the new-card box ticked, tapping an unknown card sends card_search to the server.
        // The wait ends once that request was made and the name field shows the unregistered text.
        tap(uid);
        TestSupport.waitFor(() -> s.last("card_search") != null && "Бүртгэлгүй байна".equals(
                LoginActivityTest.text(a.getWindow().getDecorView(), R.id.txtCardName)), 10000);
        assertEquals("5678", LoginActivityTest.text(a.getWindow().getDecorView(), R.id.txtNFC_tagno));

        ((EditText) a.findViewById(R.id.txt_cardNum)).setText("10005");
        // Saving registers the typed number 10005. The number field then moves on to 10006, one
        // past the saved number.
        a.findViewById(R.id.bnt_saveCard).performClick();
        TestSupport.waitFor(() -> "10006".equals(LoginActivityTest.text(a.getWindow().getDecorView(), R.id.txt_cardNum)), 10000);
        assertEquals("Амжилттай бүртгэгдлээ", LoginActivityTest.text(a.getWindow().getDecorView(), R.id.txtCardName));

        // the server knows the card now; this time it comes through the NDEF filter
        c.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowMifareCard.tag(uid)));
        // The second read comes in as ACTION_NDEF_DISCOVERED and still resolves to 10005. The
        // server's newest card row carries the tag "5678".
        TestSupport.waitFor(() -> "10005".equals(LoginActivityTest.text(a.getWindow().getDecorView(), R.id.txt_cardNum)), 10000);
        JSONArray cards = s.data.getJSONArray("cards");
        assertEquals("5678", cards.getJSONObject(cards.length() - 1).getString("tag"));
    }
}
