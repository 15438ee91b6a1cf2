package mn.btgt.manager.library;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Builds one ESC/POS print job: text lines in the printer's code page, alignment, bold, raster
 * images (logo, signature, QR and bar codes) and the paper cut. prepare() gives the bytes to send.
 */
public class EscPosPrinter {

    private static final byte ESC = 0x1B, GS = 0x1D;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private final String font;
    private final int codePage;
    private final int showLogo;

    public EscPosPrinter(String font, int codePage, int showLogo) {
        this.font = font == null ? "" : font;
        this.codePage = codePage;
        this.showLogo = showLogo;
    }

    private void write(int... bytes) {
        for (int b : bytes) data.write(b);
    }

    /** One line of text and a line feed; "" feeds the paper. */
    public void text(String line) {
        Charset cs = Charset.isSupported("windows-1251") ? Charset.forName("windows-1251") : Charset.defaultCharset();
        byte[] b = (line == null ? "" : line).getBytes(cs);
        data.write(b, 0, b.length);
        write('\n');
    }

    public void set_align(String align) {
        write(ESC, 'a', "CENTER".equals(align) ? 1 : "RIGHT".equals(align) ? 2 : 0);
    }

    /** "B" prints bold, anything else normal. */
    public void set_charType(String type) {
        write(ESC, 'E', "B".equals(type) ? 1 : 0);
    }

    /** A raster image (GS v 0); the logo flag of the settings turns images off. */
    public void image(Bitmap bmp, int w, int h) {
        if (bmp == null || showLogo == 0) return;
        raster(bmp, w, h);
    }

    private void raster(Bitmap bmp, int w, int h) {
        int bw = (w + 7) / 8;
        write(GS, 'v', '0', 0, bw & 0xFF, bw >> 8, h & 0xFF, h >> 8);
        for (int y = 0; y < h; y++) {
            for (int xb = 0; xb < bw; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    if (x < w && dark(bmp.getPixel(x, y))) b |= 0x80 >> bit;
                }
                write(b);
            }
        }
        write('\n');
    }

    private static boolean dark(int c) {
        return Color.alpha(c) > 127 && (Color.red(c) + Color.green(c) + Color.blue(c)) / 3 < 128;
    }

    public void qrcode(String text, int w, int h) {
        code(text, BarcodeFormat.QR_CODE, w, h);
    }

    /** A small code of the given format, e.g. CODE_128 for a receipt number. */
    public void mini_qrcode(String text, BarcodeFormat format) {
        code(text, format, format == BarcodeFormat.QR_CODE ? 150 : 380, format == BarcodeFormat.QR_CODE ? 150 : 80);
    }

    private void code(String text, BarcodeFormat format, int w, int h) {
        try {
            BitMatrix m = new MultiFormatWriter().encode(text, format, w, h);
            Bitmap bmp = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    bmp.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            raster(bmp, m.getWidth(), m.getHeight());
        } catch (WriterException | IllegalArgumentException e) {
            text(text);
        }
    }

    public void cut() {
        write(GS, 'V', 66, 0);
    }

    public void clearData() {
        data.reset();
    }

    /** The job: printer reset, code page and font, then what was built since the last clearData(). */
    public byte[] prepare() {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        job.write(ESC);
        job.write('@');
        job.write(ESC);
        job.write('t');
        job.write(codePage);
        job.write(ESC);
        job.write('M');
        job.write("B".equalsIgnoreCase(font) ? 1 : 0);
        byte[] b = data.toByteArray();
        job.write(b, 0, b.length);
        return job.toByteArray();
    }

    private static final String CYR = "абвгдеёжзийклмнопрстуфхцчшщъыьэюяөү";
    private static final String[] LAT = {"a", "b", "v", "g", "d", "e", "yo", "j", "z", "i", "i", "k", "l", "m", "n", "o",
            "p", "r", "s", "t", "u", "f", "h", "ts", "ch", "sh", "sh", "", "y", "", "e", "yu", "ya", "o", "u"};

    /** Mongolian Cyrillic to Latin letters, for an SMS that must stay in plain ASCII. */
    public String translateToLatin(String str) {
        if (str == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            int i = CYR.indexOf(Character.toLowerCase(c));
            if (i < 0) {
                sb.append(c);
            } else if (Character.isUpperCase(c) && LAT[i].length() > 0) {
                sb.append(Character.toUpperCase(LAT[i].charAt(0))).append(LAT[i].substring(1));
            } else {
                sb.append(LAT[i]);
            }
        }
        return sb.toString();
    }
}
