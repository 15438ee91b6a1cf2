/*
 * Stand-in for a MIFARE Classic 1K card held to the phone: a Robolectric shadow of MifareClassic that keeps each
 * card's 64 blocks in memory (by tag id) and checks the sector key as a card would. A new card is blank with the
 * factory key FF..FF; key A is read back as zeros.
 */
package mn.btgt.manager.stub;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(MifareClassic.class)
public class ShadowMifareCard extends ShadowBasicTagTechnology {
    private static final Map<String, byte[][]> cards = new HashMap<>();

    @RealObject private MifareClassic real;
    private int sector = -1;

    /** A MIFARE Classic 1K tag with this id, as the NFC service hands it to an activity. */
    public static Tag tag(byte[] id) {
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0x08);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x04, 0x00});
        return Tag.createMockTag(id, new int[]{1, 8}, new Bundle[]{nfcA, new Bundle()}, 0); // NFC_A, MIFARE_CLASSIC
    }

    /** The blocks of the card with this id. */
    public static byte[][] blocks(byte[] id) {
        return cards.computeIfAbsent(Arrays.toString(id), k -> {
            byte[][] b = new byte[64][16];
            for (int t = 3; t < 64; t += 4) b[t] = trailer(MifareClassic.KEY_DEFAULT);
            System.arraycopy(id, 0, b[0], 0, Math.min(id.length, 16));
            return b;
        });
    }

    private static byte[] trailer(byte[] key) {
        byte[] t = new byte[16];
        System.arraycopy(key, 0, t, 0, 6);
        System.arraycopy(new byte[]{(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, t, 6, 4);
        System.arraycopy(key, 0, t, 10, 6);
        return t;
    }

    @Resetter
    public static void reset() {
        cards.clear();
    }

    private byte[][] card() {
        return blocks(real.getTag().getId());
    }

    @Override
    @Implementation
    protected void close() {
        super.close();
        sector = -1;
    }

    @Implementation
    protected boolean authenticateSectorWithKeyA(int s, byte[] key) throws IOException {
        return authenticate(s, key, 0);
    }

    @Implementation
    protected boolean authenticateSectorWithKeyB(int s, byte[] key) throws IOException {
        return authenticate(s, key, 10);
    }

    private boolean authenticate(int s, byte[] key, int at) throws IOException {
        if (!isConnected()) throw new IOException("not connected");
        boolean ok = key != null && key.length == 6 && Arrays.equals(key, Arrays.copyOfRange(card()[s * 4 + 3], at, at + 6));
        sector = ok ? s : -1;
        return ok;
    }

    @Implementation
    protected byte[] readBlock(int block) throws IOException {
        check(block);
        byte[] b = card()[block].clone();
        if (block % 4 == 3) Arrays.fill(b, 0, 6, (byte) 0);
        return b;
    }

    @Implementation
    protected void writeBlock(int block, byte[] data) throws IOException {
        if (data == null || data.length != 16) throw new IllegalArgumentException("must write 16-bytes");
        check(block);
        if (block == 0) throw new IOException("Transceive failed");
        card()[block] = data.clone();
    }

    private void check(int block) throws IOException {
        if (!isConnected() || block < 0 || block >= 64 || sector != block / 4) throw new IOException("Transceive failed");
    }
}
