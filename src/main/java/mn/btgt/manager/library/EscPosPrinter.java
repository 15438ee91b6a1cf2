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
    private final Charset charset;
    // alignment and bold, carried over into the next job after clearData()
    private int align = 0, bold = 0;

    public EscPosPrinter(String font, int codePage, int showLogo) {
        this.font = font == null ? "" : font;
        this.codePage = codePage;
        this.showLogo = showLogo;
        // code page 17 is PC866 (Cyrillic #2), the others are taken as WPC1251 (Cyrillic)
        String name = codePage == 17 ? "IBM866" : "windows-1251";
        this.charset = Charset.isSupported(name) ? Charset.forName(name) : Charset.defaultCharset();
    }

    private void write(int... bytes) {
        for (int b : bytes) data.write(b);
    }

    /** One line of text and a line feed; "" feeds the paper. */
    public void text(String line) {
        byte[] b = (line == null ? "" : line).getBytes(charset);
        data.write(b, 0, b.length);
        write('\n');
    }

    public void set_align(String align) {
        this.align = "CENTER".equals(align) ? 1 : "RIGHT".equals(align) ? 2 : 0;
        write(ESC, 'a', this.align);
    }

    /** "B" prints bold, anything else normal. */
    public void set_charType(String type) {
        bold = "B".equals(type) ? 1 : 0;
        write(ESC, 'E', bold);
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

    /** Empties the job; the alignment and bold set so far hold on in the next one. */
    public void clearData() {
        data.reset();
        write(ESC, 'a', align, ESC, 'E', bold);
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

    /** Mongolian Cyrillic to Latin letters, for an SMS that must stay in plain ASCII. */
    public String translateToLatin(String str) {
        return str == null ? "" : StaticLib.toLatin(str);
    }
}
