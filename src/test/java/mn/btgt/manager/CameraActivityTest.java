/*
 * Drives the camera screen with a shadowed camera whose capture delivers the bytes in
 * PictureCamera.picture, a PNG of a dark picture with one light dot. The tests check the result
 * picture and text after capture, the clear and exit buttons, touches with no picture, reopening
 * after pause, and the light/dark conversion. NATIVE graphics mode gives real pixel reads and
 * writes, which every getPixel assertion depends on. Each capture test must set
 * PictureCamera.picture before tapping the capture button, since that static field is what the
 * capture hands over.
 */
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PictureCamera.class)
public class CameraActivityTest {

    /** A dark picture with one light 3x3 dot at (x, y). */
    private static Bitmap dot(int size, int dark, int light, int x, int y) {
        // ARGB_8888 keeps exact colours, so the assertions can compare whole colour values.
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(dark);
        // The dot covers x to x+2 and y to y+2; the caller keeps it inside the bitmap, or setPixel
        // throws.
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) b.setPixel(x + i, y + j, light);
        return b;
    }

    private static Bitmap shown(CameraActivity a, int id) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable();
        // A view with no picture set gives null, which the clear check relies on.
        return d == null ? null : d.getBitmap();
    }

    @Test
    public void captureFromTheLoginScreenFindsTheBoxCornerAndMarksIt() throws Exception {
        // The camera hands the picture over turned; the screen turns it back by 90 degrees.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The dot sits at x 100..102, y 297..299 of a 400 by 400 square; after the quarter turn
        // the red pixels asserted below are at (100,100) and (102,100), and PNG at quality 100
        // keeps the colours exact.
        dot(400, Color.BLACK, Color.WHITE, 100, 297).compress(Bitmap.CompressFormat.PNG, 100, out);
        PictureCamera.picture = out.toByteArray();
        // The login screen needs a registered device before its camera button opens the camera
        // screen.
        LoginActivityTest.registered();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        InfoActivityTest.tap(login, R.string.login_btn_camera);
        Intent open = shadowOf(login).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), open.getComponent().getClassName());
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
        InfoActivityTest.tap(a, R.string.camera_take);

        TextView code = a.findViewById(R.id.txtCode);
        // The text shows the source size and, after "list:", a count of 1 for the single dot.
        assertEquals("src :400 x 400 list:1", code.getText().toString());
        Bitmap result = shown(a, R.id.imageView2);
        assertEquals(Color.RED, result.getPixel(100, 100));
        assertEquals(Color.RED, result.getPixel(102, 100));
        // A pixel far from the dot stays black, so only the spot near the dot is marked.
        assertEquals(Color.BLACK, result.getPixel(50, 50));

        InfoActivityTest.tap(a, R.string.camera_clear);
        assertEquals("", code.getText().toString());
        assertNull(shown(a, R.id.imageView1));
        InfoActivityTest.tap(a, R.string.camera_exit);
        assertTrue(a.isFinishing());
    }

    @Test
    public void touchWithoutPixelDataIsIgnoredAndTheCameraOpensAgainOnResume() throws Exception {
        ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity a = c.get();
        ImageView image = a.findViewById(R.id.imageView1);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Neither touch may throw: no picture has been taken yet, and the second one lies left of
        // the image.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -5, 10, 0));

        // After pause and resume a capture still works, so the camera is opened again on resume.
        c.pause().resume();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dot(300, Color.BLACK, Color.WHITE, 100, 100).compress(Bitmap.CompressFormat.PNG, 100, out);
        PictureCamera.picture = out.toByteArray();
        InfoActivityTest.tap(a, R.string.camera_take);
        assertEquals("src :300 x 300 list:1", ((TextView) a.findViewById(R.id.txtCode)).getText().toString());
    }

    @Test
    public void pixelIsLightOnlyWhenEveryChannelIsAbove100() {
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The dark colour has blue 90, not above 100, so it turns black; the dot is 101 in every
        // channel, so it turns white.
        Bitmap bw = a.convertBW_img(dot(300, Color.rgb(150, 150, 90), Color.rgb(101, 101, 101), 100, 100), 90, 170);
        assertEquals(Color.BLACK, bw.getPixel(50, 50));
        assertEquals(Color.WHITE, bw.getPixel(101, 101));
        // Two rows above the dot's top-left corner is marked red.
        assertEquals(Color.RED, bw.getPixel(100, 98));

        // Red is exactly 100 here, which is not above 100, so the dot stays black.
        bw = a.convertBW_img(dot(300, Color.rgb(150, 150, 90), Color.rgb(100, 200, 200), 100, 100), 90, 170);
        assertEquals(Color.BLACK, bw.getPixel(101, 101));
    }
}
