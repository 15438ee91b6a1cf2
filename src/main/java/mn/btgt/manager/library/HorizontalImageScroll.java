/*
 * Shows photos in a row of fixed 180 by 180 pixel cells, each holding a base64-encoded image from
 * a myPhoto record as a center-cropped square of photoH pixels. Holding a photo down deletes its
 * record from ManagerDB by id and hides its view. Only the single-argument constructor creates the
 * database object; the long-press handler creates it on first use when another constructor was
 * used. The sampling helpers decode image files at reduced size and are independent of the row.
 */
package mn.btgt.manager.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import mn.btgt.manager.database.ManagerDB;
import mn.btgt.manager.database.myPhoto;

public class HorizontalImageScroll extends LinearLayout {
	Context myContext;
	private ManagerDB db = null;
	private int photoH = 170;
	ArrayList<myPhoto> itemList = new ArrayList<myPhoto>();
	
	public HorizontalImageScroll(Context context) {
		super(context);
		myContext = context;
		setGravity( Gravity.CENTER );
		db = new ManagerDB(context,"");
	}

	public HorizontalImageScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		myContext = context;
		setGravity( Gravity.CENTER );
	}

	public HorizontalImageScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		myContext = context;
		setGravity( Gravity.CENTER );
	}
	
	public Bitmap StringToBitMap(String image){
	      try{
	         // Invalid base64 makes decode throw, which is caught below as a null result.
	         // Undecodable bytes also give null from decodeStream, so the ImageView ends up with
	         // no bitmap.
	         byte [] encodeByte=Base64.decode(image,Base64.DEFAULT);
	         InputStream inputStream  = new ByteArrayInputStream(encodeByte);
	         return BitmapFactory.decodeStream(inputStream);
	      }catch(Exception e){
	         e.getMessage();
	         return null;
	      }
	   }
	
	public void setSize(int size){
		// Affects only images later created by addData; views already added keep their earlier
		// size.
		photoH = size;
	}
	
	public void add( String path){

		itemList.size();
		this.setGravity( Gravity.CENTER );
		LinearLayout cell = new LinearLayout(myContext);
		LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(180, 180);
		cell.setLayoutParams( pr );
		cell.setGravity( Gravity.CENTER );

		addView(cell);
	}
	
	public void addData( myPhoto data){
		itemList.add(data);
		this.setGravity( Gravity.CENTER );
		LinearLayout cell = new LinearLayout(myContext);
		// Cell size is in raw pixels. The default photoH of 170 fits inside it, but a setSize
		// value above 180 makes the image larger than its cell.
		LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(180, 180);
		cell.setLayoutParams( pr );
		cell.setGravity( Gravity.CENTER );

		cell.addView(getImageViewData(data));
		addView(cell);								
	}

	ImageView getImageViewData( myPhoto data){
		// Captured now so the listener deletes the record by this id when the long press happens.
		final int id = data.get_id();
		Bitmap bm = StringToBitMap(data.get_fdata());
		final ImageView imageView = new ImageView(myContext);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(photoH, photoH));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageBitmap(bm);
		

		// Long press deletes the photo from the database and hides it
		imageView.setOnLongClickListener(new OnLongClickListener() {		    		     
		    public boolean onLongClick(View v) {			        	
		    	if(db==null){
		    		db = new ManagerDB(myContext, "");
		    	}
		    	db.removePhoto(id);
		    	imageView.setVisibility(View.GONE);
				// Returning false leaves the long press unconsumed.
				return false;
		    }            
           });

		return imageView;
	}
	
	public Bitmap decodeSampledBitmapFromUri(String path, int reqWidth, int reqHeight) 
	{
	    Bitmap bm = null;

	        // First decode with inJustDecodeBounds=true to check dimensions
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	       // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and returns
	       // no bitmap.
	       BitmapFactory.decodeFile(path, options);

	        // Calculate inSampleSize
	        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	        // Decode bitmap with inSampleSize set
	        options.inJustDecodeBounds = false;
	        // A file that cannot be read or decoded gives null here.
	        bm = BitmapFactory.decodeFile(path, options);

	    return bm;
	}
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
	{
	// Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // Scales by the shorter side's ratio. For example, 4000x3000 against 800x600 uses 3000/600
	    // = 5, and 1000x2000 against 500x500 uses 1000/500 = 2.
	    if (height > reqHeight || width > reqWidth)
	    {
	        if (width > height)
	        {
	            // This can round to 0: 1000x100 against 500x500 gives round(100/500) = 0, which
	            // BitmapFactory treats as 1.
	            inSampleSize = Math.round((float)height / (float)reqHeight);
	        }
	        else
	        {
	            inSampleSize = Math.round((float)width / (float)reqWidth);
	        }
	    }
	    return inSampleSize;
	}
		
}
