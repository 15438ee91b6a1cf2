// Test helpers: the stub server, waiting for Volley replies on Robolectric's main looper, the printer address.
package mn.btgt.manager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import mn.btgt.manager.stub.StubServer;

public class TestSupport {
    public static StubServer server() {
        return StubServer.start();
    }

    /** Idles the main looper until cond holds or maxMillis have passed. */
    public static void waitFor(BooleanSupplier cond, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean() || System.currentTimeMillis() > end) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static String printerIp() {
        return System.getProperty("stub.ip", "127.0.0.1");
    }
}
