// Test helper: Robolectric's Camera shadow, handing the picture a test sets to the JPEG callback (the stock shadow hands an empty one),
// and refusing a second open until the camera is released, as a device does.
package mn.btgt.manager;

import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {
    static byte[] picture = new byte[0];
    /** The application of the test holding the camera open: each test starts with the camera free. */
    private static Object heldIn;

    @Implementation
    protected static Camera open() {
        if (heldIn == RuntimeEnvironment.getApplication()) throw new RuntimeException("Fail to connect to camera service");
        heldIn = RuntimeEnvironment.getApplication();
        return ShadowCamera.open();
    }

    @Implementation
    protected void release() {
        if (!isReleased()) heldIn = null;
        super.release();
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        jpeg.onPictureTaken(picture, null);
    }
}
