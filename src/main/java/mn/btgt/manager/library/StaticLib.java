package mn.btgt.manager.library;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import mn.btgt.manager.BuildConfig;
import mn.btgt.manager.DeviceListActivity;
import mn.btgt.manager.R;

/**
 * Shared helpers: number, date and text formatting, network and service checks, the device
 * identity file, the receipt printer (Bluetooth or TCP), MIFARE card blocks and signature bitmaps.
 */
public class StaticLib {

    public static final String ADMIN_PASS = "btgt0909";
    public static final String PREF_SAVE_SEND = "save_send";
    public static final String PREF_HIDE_NAME2 = "hide_name2";
    public static final int appV = BuildConfig.VERSION_CODE;
    private static final String IDENTITY_FILE = "device.id";

    // network printer, set from the printer_address / printer_port preferences before printing
    public static String printer_ip = "";
    public static int printer_port = 9100;
    // Bluetooth printer
    public static String last_printer_address = "";
    private static BluetoothSocket btSocket;
    private static OutputStream btOut;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // MIFARE Classic sector 1: key A, an empty block and the sector trailer (key A, access bits, key B)
    public static final byte[] myNFCardKey = {(byte) 0x42, (byte) 0x54, (byte) 0x47, (byte) 0x54, (byte) 0x4D, (byte) 0x4E};
    public static final byte[] myNFCkeyFF = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    public static final byte[] nfcEmpty = new byte[16];
    public static final byte[] KeyBlock = {(byte) 0x42, (byte) 0x54, (byte) 0x47, (byte) 0x54, (byte) 0x4D, (byte) 0x4E,
            (byte) 0xFF, (byte) 0x07, (byte) 0x80, (byte) 0x69,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    public static int usersign_width = 300;
    public static int usersign_height = 150;

    // ---- numbers and text

    private static String format(String pattern, double value) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /** 1234567.5 -> "1,234,567.5" */
    public static String formatNumber(double value) {
        return format("#,##0.##", value);
    }

    /** Plain number for an input box, "." as the decimal separator. */
    public static String formatNumberInput(double value) {
        return format("0.##", value);
    }

    public static String numberPercent(double value) {
        return format("0.##", value);
    }

    public static String numberAmount(double value) {
        return format("#,##0.###", value);
    }

    public static String removeLastChar(String str) {
        if (str == null || str.length() == 0) return str;
        return str.substring(0, str.length() - 1);
    }

    public static String unicodeStrLower(String str) {
        return str == null ? "" : str.toLowerCase(new Locale("mn"));
    }

    /** Lower case in Latin letters, so "Дэлгүүр", "дэлгуур" and "delguur" compare equal; digits stay. */
    public static String unicodeStrLowerABC(String str) {
        return toLatin(unicodeStrLower(str));
    }

    private static final String CYR = "абвгдеёжзийклмнопрстуфхцчшщъыьэюяөү";
    private static final String[] LAT = {"a", "b", "v", "g", "d", "e", "yo", "j", "z", "i", "i", "k", "l", "m", "n", "o",
            "p", "r", "s", "t", "u", "f", "h", "ts", "ch", "sh", "sh", "", "y", "", "e", "yu", "ya", "o", "u"};

    /** Mongolian Cyrillic letters to Latin ones, keeping an upper-case initial; other characters stay. */
    static String toLatin(String str) {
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

    /** A bare error code such as "-11", as CustomRequest then reads it with Integer.parseInt. */
    public static boolean isNumeric(String str) {
        return str != null && str.matches("-?\\d{1,9}");
    }

    public static String getRandomString(int len) {
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(chars.charAt(rnd.nextInt(chars.length())));
        return sb.toString();
    }

    // ---- dates

    public static String longToStrDateTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
    }

    public static String longToStrDateTimeF(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    public static String longToStrDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }

    // ---- device, network, app

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    public static String myAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    /** The per-request code the server checks: MD5 of the imei and the request time. */
    public static String getSecretCode(String imei, String time) {
        return MD5_Hash(imei + ":" + time);
    }

    public static String MD5_Hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The device identity file "devId|imei|hash" in the app's files; "" when there is none. */
    public static String readFromFile(Context context) {
        try (FileInputStream in = context.openFileInput(IDENTITY_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public static void writeToFile(Context context, String data) {
        try (FileOutputStream out = context.openFileOutput(IDENTITY_FILE, Context.MODE_PRIVATE)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("StaticLib", "identity file: " + e.getMessage());
        }
    }

    // ---- printer

    /** Sends a print job to the connected Bluetooth printer, else over TCP to printer_ip:printer_port. */
    public static void sendData(byte[] data) {
        if (btOut != null) {
            try {
                btOut.write(data);
                btOut.flush();
                return;
            } catch (IOException e) {
                Log.e("StaticLib", "bluetooth print: " + e.getMessage());
                closeBT();
            }
        }
        if (printer_ip == null || printer_ip.length() == 0) return;
        new MyClientTask(printer_ip, printer_port).execute(data);
    }

    /** A printer to send to: the Bluetooth one is connected, or a screen has set the network printer. */
    public static boolean checkprinter() {
        return btOut != null || (printer_ip != null && printer_ip.length() > 0);
    }

    public static void findBT(Activity activity) {
        activity.startActivityForResult(new Intent(activity, DeviceListActivity.class), 1);
    }

    /** Connects to the paired printer, then gives the home screen's printer toggle back its state. */
    public static void openBT(Activity activity, String address) {
        closeBT();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter != null) {
                BluetoothDevice device = adapter.getRemoteDevice(address);
                btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                btSocket.connect();
                btOut = btSocket.getOutputStream();
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            Log.e("StaticLib", "bluetooth open: " + e.getMessage());
            closeBT();
        }
        View toggle = activity.findViewById(R.id.toggleButtonPrinter);
        if (toggle instanceof ToggleButton) {
            ((ToggleButton) toggle).setChecked(checkprinter());
            toggle.setEnabled(true);
        }
    }

    public static void closeBT() {
        try {
            if (btSocket != null) btSocket.close();
        } catch (IOException e) {
            Log.e("StaticLib", "bluetooth close: " + e.getMessage());
        }
        btSocket = null;
        btOut = null;
    }

    // ---- MIFARE blocks

    /** A 16-byte block holding the number in its first 8 bytes. */
    public static byte[] longToBytes(long x) {
        return ByteBuffer.allocate(16).putLong(0, x).array();
    }

    public static long bytesToLong(byte[] bytes) {
        return ByteBuffer.wrap(bytes, 0, 8).getLong();
    }

    /** A block as text, without the zero bytes that pad it. */
    public static String byteStr(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII).replace("\0", "");
    }

    // ---- signature bitmaps

    /** The bitmap of a getSourceBitmap text; null when there is none or the text is no image. */
    public static Bitmap getBitmapbySource(String source) {
        if (source == null || source.length() == 0) return null;
        try {
            byte[] b = Base64.decode(source, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String getSourceBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
