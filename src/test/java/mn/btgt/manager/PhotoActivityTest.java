/*
 * Checks the shop photo flow on two screens. The camera screen takes a picture through the
 * PictureCamera shadow, shows it cropped, and saves it to the database under the shop and a photo
 * type. The photo screen lists stored photos in strips by type, saves a comment, and deletes a
 * photo on long press. Each test seeds the database through InfoActivityTest.seed, sets the bytes
 * the shadow camera hands back, and presses buttons through InfoActivityTest.tap by their label
 * resource. Native graphics mode makes Robolectric really decode and encode bitmaps, so picture
 * sizes can be checked.
 */
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.myPhoto;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PictureCamera.class)
public class PhotoActivityTest {

    /**
     * The camera screen takes its shop as "shopID" and the photo screen below as "shop_id"; each
     * builder uses the key its own screen reads.
     */
    private static ShopCameraActivity camera(String ftype) {
        return Robolectric.buildActivity(ShopCameraActivity.class,
                new Intent().putExtra("ftype", ftype).putExtra("shopID", "101")).setup().get();
    }

    private static PhotoActivity photos() {
        return Robolectric.buildActivity(PhotoActivity.class,
                new Intent().putExtra("shop_id", "101").putExtra("shop_name", "Nomin Shop")).setup().get();
    }

    /**
     * Stores an 80×80 PNG for shop 101 as Base64 under the given type, stamped with the current
     * time.
     */
    private static void store(ManagerDB db, String ftype) {
        myPhoto p = new myPhoto();
        p.set_shop_id(101);
        p.set_ftype(ftype);
        p.set_ftime(System.currentTimeMillis());
        p.set_fdata(Base64.encodeToString(InfoActivityTest.picture(80, 80, 0xFFCC3333, Bitmap.CompressFormat.PNG), Base64.DEFAULT));
        db.savePhoto(p);
    }

    @Test
    public void photoTakenIsCroppedAndStoredForTheShop() throws Exception {
        ManagerDB db = InfoActivityTest.seed(null, null);
        // The shadow's takePicture hands these JPEG bytes straight to the screen's JPEG callback.
        PictureCamera.picture = InfoActivityTest.picture(640, 480, 0xFF33AA33, Bitmap.CompressFormat.JPEG);
        ShopCameraActivity a = camera("prev");
        InfoActivityTest.tap(a, R.string.camera_take);
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
        // The 640×480 picture is shown 550 pixels wide and is stored below as a 550×550 square.
        assertEquals(550, shown.getWidth());
        InfoActivityTest.tap(a, R.string.camera_save);

        // Save closes the screen once the picture is stored.
        assertTrue(a.isFinishing());
        List<myPhoto> saved = db.getPhotos(101, "prev");
        assertEquals(1, saved.size());
        byte[] png = Base64.decode(saved.get(0).get_fdata(), Base64.DEFAULT);
        Bitmap stored = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(550, stored.getWidth());
        assertEquals(550, stored.getHeight());
        assertTrue(saved.get(0).get_ftime() > 0);
    }

    @Test
    public void failedPictureLeavesNothingToSave() throws Exception {
        ManagerDB db = InfoActivityTest.seed(null, null);
        // Zero bytes decode to no picture, so taking one reports a failure and leaves nothing
        // ready to save.
        PictureCamera.picture = new byte[0];
        ShopCameraActivity a = camera("shop");
        // Saving before any picture was taken does nothing and keeps the screen open.
        InfoActivityTest.tap(a, R.string.camera_save);
        assertFalse(a.isFinishing());
        InfoActivityTest.tap(a, R.string.camera_take);
        assertEquals("Failed. Try Again", ShadowToast.getTextOfLatestToast());
        InfoActivityTest.tap(a, R.string.camera_save);
        assertFalse(a.isFinishing());
        assertEquals(0, db.getPhotos(101, "").size());
    }

    @Test
    public void closingFreesTheCameraAndABusyCameraClosesTheScreen() throws Exception {
        InfoActivityTest.seed(null, null);
        ActivityController<ShopCameraActivity> c = Robolectric.buildActivity(ShopCameraActivity.class,
                new Intent().putExtra("ftype", "prev").putExtra("shopID", "101")).setup();
        InfoActivityTest.tap(c.get(), R.string.camera_exit);
        // Destroying the first screen must release the camera. The PictureCamera shadow refuses a
        // second open in the same application until release, so Camera.open below succeeding shows
        // the camera was freed.
        c.pause().stop().destroy();

        // The test now holds the camera, so the next screen's open throws and that screen finishes
        // with the failure toast.
        Camera other = Camera.open();
        ShopCameraActivity a = camera("prev");
        assertTrue(a.isFinishing());
        assertEquals("Failed. Try Again", ShadowToast.getTextOfLatestToast());
        other.release();
    }

    @Test
    public void shortPhotoDataIsListedAndNoShopIdClosesTheScreen() throws Exception {
        ManagerDB db = InfoActivityTest.seed(null, null);
        myPhoto p = new myPhoto();
        p.set_shop_id(101);
        p.set_ftype("prev");
        // This data is short, yet the photo still gets an entry in the gallery.
        p.set_fdata("iVBORw0KGgoAAAANSUhEUg==");
        db.savePhoto(p);
        assertEquals(1, photos().myGallery.getChildCount());

        // A screen that finishes in onCreate gets no onResume on a device; Robolectric's setup() would still call it.
        assertTrue(Robolectric.buildActivity(PhotoActivity.class).create().get().isFinishing());
    }

    @Test
    public void stripsShowThePhotosByTypeAndTheCommentIsSaved() throws Exception {
        ManagerDB db = InfoActivityTest.seed(null, null);
        store(db, "prev");
        store(db, "next");
        store(db, "next");
        store(db, "shop");
        PhotoActivity a = photos();
        // The prev photo goes to the gallery, both next photos go to the next strip, and nothing
        // goes to the buts strip. The shop photo appears in none of these three.
        assertEquals(1, a.myGallery.getChildCount());
        assertEquals(2, a.next_scroll.getChildCount());
        assertEquals(0, a.buts_scroll.getChildCount());

        ((ViewGroup) a.buts_scroll.getParent()).getChildAt(1).performClick();
        // The second child of the buts strip's parent starts the camera for type "buts", passing
        // the shop's id as "shopID".
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ShopCameraActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("buts", next.getStringExtra("ftype"));
        assertEquals("101", next.getStringExtra("shopID"));

        a.inp_photo_comment.setText("Shelves cleaned");
        // Saving the comment also marks the shop's photo data as updated, which the last assertion
        // checks.
        InfoActivityTest.tap(a, R.string.info_save);
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.action_saved_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("Shelves cleaned", db.getPhotoCommentByShopId(101));
        assertTrue(db.getShopUpdated(101).get("photo"));
    }

    @Test
    public void longPressDeletesThePhotoFromTheStrip() throws Exception {
        ManagerDB db = InfoActivityTest.seed(null, null);
        store(db, "next");
        PhotoActivity a = photos();
        View image = ((ViewGroup) a.next_scroll.getChildAt(0)).getChildAt(0);
        // A long press hides the image at once and deletes its row. The strip is rebuilt without
        // it only after a refresh.
        image.performLongClick();

        assertEquals(View.GONE, image.getVisibility());
        assertEquals(0, db.getPhotos(101, "").size());
        InfoActivityTest.tap(a, R.string.photo_refresh);
        assertEquals(0, a.next_scroll.getChildCount());
    }
}
