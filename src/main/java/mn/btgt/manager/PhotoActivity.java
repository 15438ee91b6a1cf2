/*
 * Shows a shop's photos in three horizontal galleries sorted by the type values prev, next and
 * buts. It opens ShopCameraActivity to take more photos and saves a photo comment for the shop.
 * The shop comes from the shop_id extra. The galleries are filled in onCreate and again in every
 * onResume, so photos taken in the camera screen appear on return. Saving the comment also marks
 * the shop as having photos and closes the screen.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.myPhoto;
import mn.btgt.manager.library.HorizontalImageScroll;

public class PhotoActivity extends Activity {

    HorizontalImageScroll myGallery;
    HorizontalImageScroll buts_scroll;
    HorizontalImageScroll next_scroll;
    ManagerDB db;
    Context myContext;
    TextView inp_photo_comment;
    private SharedPreferences sharedPrefs;

    int shop_id;
    String shop_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_photo);
        myContext = this.getApplicationContext();

        sharedPrefs = getSharedPreferences("manager_preferences", Context.MODE_PRIVATE);
        String asp = sharedPrefs.getString("asp_id", "0");
        db = new ManagerDB(this, asp);
        Intent i = getIntent();
        String shop_id_str = i.getStringExtra("shop_id");
        // The galleries and the comment view are bound only when a shop_id extra is present;
        // without it the screen has no shop to show and closes.
        if (shop_id_str != null && shop_id_str.length() > 0) {
            // shop_id must be digit text, because Integer.valueOf throws otherwise.
            shop_id = Integer.valueOf(shop_id_str);
            shop_name = i.getStringExtra("shop_name");

            myGallery = (HorizontalImageScroll)findViewById(R.id.mygallery);
            next_scroll = (HorizontalImageScroll)findViewById(R.id.next_scroll);
            buts_scroll = (HorizontalImageScroll)findViewById(R.id.buts_scroll);

            populateGallery();


            inp_photo_comment = (TextView)findViewById(R.id.inp_photo_comment);
            inp_photo_comment.setText(db.getPhotoCommentByShopId(shop_id));
            return;
        }
        shop_id = 0;
        finish();
    }

    //  DEFAUL Toolbar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo, menu);
        return true;
    }

    public void addNextPhoto(View view){
        Intent intent = new Intent(PhotoActivity.this, ShopCameraActivity.class);
        // ftype names the gallery the new photo joins in populateGallery; the shop id is passed as
        // text under the key shopID.
        intent.putExtra("ftype", "next");
        intent.putExtra("shopID", String.valueOf(shop_id));

        startActivity(intent);
    }

    protected void onResume(){
        super.onResume();
        // Runs on each return to this screen, for example after ShopCameraActivity closes, so new
        // photos show up.
        populateGallery();
    }

    public void addPrevPhoto(View view){
        Intent intent = new Intent(PhotoActivity.this, ShopCameraActivity.class);
        intent.putExtra("ftype", "prev");	//prev
        intent.putExtra("shopID", String.valueOf(shop_id));

        startActivity(intent);
    }

    public void addPhotoButsaalt(View view){
        Intent intent = new Intent(PhotoActivity.this, ShopCameraActivity.class);
        intent.putExtra("ftype", "buts");
        intent.putExtra("shopID", String.valueOf(shop_id));

        startActivity(intent);
    }

    private void populateGallery(){
        // All of the shop's photos are read in one call and split by ftype below.
        List<myPhoto> plist = db.getPhotos(shop_id, "");

        // The galleries are cleared first so that repeated calls do not add the same photos twice.
        myGallery.removeAllViews();
        next_scroll.removeAllViews();
        buts_scroll.removeAllViews();


        for(myPhoto photo : plist){
            // Logs at most the first 100 characters of fdata.
            Log.d("photo log", "id:"+photo.get_id()+" size :"+photo.get_fdata().length()+" data :"+photo.get_fdata().substring(0, Math.min(100, photo.get_fdata().length())));
            // Photos with any other ftype are not shown.
            if(photo.get_ftype().equals("prev")){
                myGallery.addData(photo);
            }else if(photo.get_ftype().equals("next")){
                next_scroll.addData(photo);
            }else if(photo.get_ftype().equals("buts")){
                buts_scroll.addData(photo);
            }
        }


    }

    public void savePhotoComment(View view){

        // An empty comment is stored as a single space. In both cases the shop is marked as having
        // photos and the screen closes.
        if(inp_photo_comment.getText().length() > 0 ){
            db.savePhotoComment(shop_id, inp_photo_comment.getText().toString());
            db.setShopIsPhoto(shop_id);
            Toast.makeText(myContext, getString(R.string.action_saved_ok), Toast.LENGTH_SHORT).show();
            finish();
        }else{
            db.savePhotoComment(shop_id, " ");
            db.setShopIsPhoto(shop_id);
            Toast.makeText(myContext, getString(R.string.action_saved_ok), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void goBack(View view){
        finish();
    }

    public void refreshPhotos(View view){

        // Reloads all three galleries from the database on demand.
        populateGallery();
    }
}
