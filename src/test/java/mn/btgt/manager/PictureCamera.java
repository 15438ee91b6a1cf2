// Test helper: Robolectric's Camera shadow, handing the picture a test sets to the JPEG callback (the stock shadow hands an empty one).
package mn.btgt.manager;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {
    static byte[] picture = new byte[0];

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        jpeg.onPictureTaken(picture, null);
    }
}
