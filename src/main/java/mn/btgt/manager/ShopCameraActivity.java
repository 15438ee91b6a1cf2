/*
 * Takes a square photo for the shop whose id arrives in the intent and stores it in the local
 * database as Base64 PNG text. onCreate opens the camera and closes the screen early if the camera
 * cannot be opened or no shop id was passed. The capture button's JPEG callback rotates, crops and
 * scales the shot, shows it and fills the shared myPhoto. The save button stores that photo only
 * after a capture has filled it. The preview restarts after every shot, and onDestroy releases the
 * camera.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.vision.text.TextRecognizer;

import java.io.ByteArrayOutputStream;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.myPhoto;
import mn.btgt.manager.library.CameraPreview;

public class ShopCameraActivity extends Activity {

    private Camera mCamera;
    private CameraPreview mCameraPreview;
    private Button captureButton;
    private ImageView showImageView;
    private TextRecognizer textRecognizer;
    private ManagerDB db;
    private SharedPreferences sharedPrefs;
    private myPhoto photo;
    private Context myContext;
    /**
     * Side length in pixels of every bitmap rotateImage returns.
     */
    private static int photoSize = 550;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_camera_shop);

        myContext = getApplicationContext();
        sharedPrefs = getSharedPreferences("manager_preferences",
                Context.MODE_PRIVATE);
        String asp = sharedPrefs.getString("asp_id", "0");
        db = new ManagerDB(this, asp);

        // The camera is opened first, so when it is unavailable the screen closes before anything
        // else is built.
        mCamera = getCameraInstance();
        // The camera is in use by another app or missing: the screen closes instead of crashing.
        if (mCamera == null) {
            Toast.makeText(ShopCameraActivity.this, "Failed. Try Again", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        textRecognizer = new TextRecognizer.Builder(getApplicationContext())
                .build();

        // Text recognition is only checked here and a warning logged; a missing library does not
        // stop the screen.
        if (!textRecognizer.isOperational()) {
            Log.w("MainActivity", "Text detect library are not found ");
        }

        photo = new myPhoto();
        mCameraPreview = new CameraPreview(myContext, mCamera);
        showImageView = (ImageView) findViewById(R.id.imageView1);
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);

        // get photo variable
        Intent i = getIntent();
        String shop_id_str = i.getStringExtra("shopID");
        String photo_type = i.getStringExtra("ftype");

        // Without a shopID extra the screen closes. onDestroy then releases the camera opened
        // above.
        if (shop_id_str!=null && shop_id_str.length() > 0) {
           photo.set_shop_id(Integer.valueOf(shop_id_str));
           photo.set_ftype(photo_type);
           // An empty fdata keeps the save button from saving until a capture fills it.
           photo.set_fdata("");
        } else {
            finish();
            return;
        }

        preview.addView(mCameraPreview);

        preview.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           // A tap on the preview focuses once, with no callback.
                                           mCamera.autoFocus(null);
                                       }
                                   }
        );

        reloadCamera(); // refresh
        captureButton = (Button) findViewById(R.id.btnAddSave);
        captureButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 // Only the JPEG callback is given; the shutter and
                                                 // raw callbacks are null.
                                                 mCamera.takePicture(null, null, jpegCallback);
                                             }
                                         }
        );

        Button saveButton = (Button) findViewById(R.id.btnSavePhoto);
        saveButton.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             // More than 10 characters means a captured image has
                                             // been encoded into fdata. Before that, the tap does
                                             // nothing.
                                             if (photo.get_fdata().length() > 10) {
                                                 db.savePhoto(photo);
                                                 finish();
                                             }
                                         }
                                     }
        );


        //exit
        Button exitButton = (Button) findViewById(R.id.btncExitCamera);
        exitButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              finish();
                                          }
                                      }
        );


    }

    /** Frees the camera for other apps and for the next opening of this screen. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCamera != null) mCamera.release();
    }

    private void reloadCamera() {
        // The camera stops its preview once a picture is taken, so startPreview has to run again
        // after each shot.
        mCamera.startPreview();
        // Cameras without smooth zoom keep the preview at its default zoom.
        if (!mCamera.getParameters().isSmoothZoomSupported()) {
            return;
        }
        // Zooms to half the maximum using integer division, so a maximum of 5 gives 2.
        mCamera.startSmoothZoom(mCamera.getParameters().getMaxZoom() / 2);
    }

    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // decodeByteArray returns null for bytes it cannot decode, and rotateImage passes null
            // through, which leads to the message below.
            Bitmap bmp = rotateImage(BitmapFactory.decodeByteArray(data, 0, data.length), 90);
            if (bmp != null) {
                showImageView.setImageBitmap(bmp);
                // save data
                photo.set_fdata(BitMapToString(bmp));
                // Each capture replaces the previous image and time in the same photo object.
                photo.set_ftime(System.currentTimeMillis());
            } else {
                Toast.makeText(ShopCameraActivity.this, "Failed. Try Again",
                        Toast.LENGTH_LONG).show();
            }
            reloadCamera();
        }
    };

    public String BitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect. Base64 with DEFAULT flags
        // inserts line breaks into the text.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    private Camera getCameraInstance() {
        Camera c = null;
        try {
            // Camera.open() returns the first back-facing camera, or null if there is none. A
            // failure to open throws and is caught below, which also yields null.
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {

            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Rotates by 90° for orientation 0 or 90, and by 180° or 270° for those values; other values
     * are not rotated. It then crops a square with a 100-pixel margin and scales it to photoSize
     * on each side. For example, a 1280×960 frame rotated to 960×1280 is cropped from x 100, y
     * 206, 860 pixels square, then scaled to 550×550.
     */
    public static Bitmap rotateImage(Bitmap bmp, int orientation) {
        if (bmp != null) {

            int recX = 100;

            int bmpWidth = bmp.getWidth();
            int bmpHeight = bmp.getHeight();
            Matrix matrix = new Matrix();

            switch (orientation) {
                case 0:
                    matrix.postRotate(90F);
                    break;
                case 90:
                    matrix.postRotate(90F);
                    break;
                case 180:
                    matrix.postRotate(180F);
                    break;
                case 270:
                    matrix.postRotate(270F);
                    break;
            }

            Bitmap srcBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth,
                    bmpHeight, matrix, true);
            Bitmap dstBmp = null;
            // Landscape result: for 1280×960 the crop starts at x 640 − 480 + 100 = 260, y 100,
            // and is 860 pixels square, reaching the bottom edge exactly.
            if (srcBmp.getWidth() >= srcBmp.getHeight()) {
                dstBmp = Bitmap.createBitmap(srcBmp, srcBmp.getWidth() / 2 - srcBmp.getHeight() / 2 + recX, 0 + recX,
                        srcBmp.getHeight() - recX, srcBmp.getHeight() - recX);
            } else {
                // Both halves are divided as integers before becoming a double. Dividing d by 1.5
                // places the crop above the vertical centre: with d 160 the top is 106 + 100 =
                // 206.
                double d = srcBmp.getHeight() / 2 - srcBmp.getWidth() / 2;
                dstBmp = Bitmap.createBitmap(srcBmp, 0 + recX, (int)(d / 1.5) + recX,
                        srcBmp.getWidth() - recX, srcBmp.getWidth() - recX);
            }
            return Bitmap.createScaledBitmap(dstBmp,
                    photoSize, photoSize, true);

        } else {
            return bmp;
        }
    }

    /**
     * Picks a size from the bitmap's width. Under 300 gives 250, under 600 gives 500, under 1000
     * gives 750, under 2000 gives 1500, and 2000 to under 4000 gives 2000, as does anything above
     * 4000. For example, width 800 gives 750.
     */
    public static int getThumbSize(Bitmap bitmap) {
        int THUMBNAIL_SIZE = 250;
        if (bitmap.getWidth() < 300) {
            THUMBNAIL_SIZE = 250;
        } else if (bitmap.getWidth() < 600) {
            THUMBNAIL_SIZE = 500;
        } else if (bitmap.getWidth() < 1000) {
            THUMBNAIL_SIZE = 750;
        } else if (bitmap.getWidth() < 2000) {
            THUMBNAIL_SIZE = 1500;
        } else if (bitmap.getWidth() < 4000) {
            THUMBNAIL_SIZE = 2000;
        } else if (bitmap.getWidth() > 4000) {
            THUMBNAIL_SIZE = 2000;
        }
        return THUMBNAIL_SIZE;
    }
}
