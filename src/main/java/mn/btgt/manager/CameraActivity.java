/*
 * Opens the camera into a live preview. Each capture turns the JPEG into a rotated square bitmap,
 * thresholds it to black and white, searches that grid for box-shaped marks, and shows the photo,
 * the marked result and a point count. Control runs from captureButton through jpegCallback,
 * rotateImage and convertBW_img, then to reloadCamera to restart the preview. convertBW_img fills
 * colData, bw_data and scanPoints, and the touch listener and jpegCallback read them afterwards.
 * The camera is released in onPause and opened again in onResume.
 */
package mn.btgt.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mn.btgt.manager.database.Scanpoint;
import mn.btgt.manager.library.CameraPreview;

public class CameraActivity extends Activity {

	private Camera mCamera;
	private CameraPreview mCameraPreview;
	private Button captureButton;
	private FrameLayout mPreview;
	private Context myContext;
	private ImageView camImageView, resImageView;
	private EditText txt_barcode;
	private TextView txt_color, txt_code;
	private ArrayList<Scanpoint> scanPoints;
	
	/**
	 * Red, green and blue of each pixel of the last processed picture, indexed [x][y] up to 1999
	 * in each direction.
	 */
	private int[][][] colData;
	/**
	 * State of each pixel of the last processed picture: 0 black, 1 white, 2 a found mark's
	 * corner, and null where no picture has written yet.
	 */
	private Byte[][] bw_data; 

	private int simple = 2;
	private int imgW = 2;
	private int imgH = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_camera_scan);
		myContext = this.getApplicationContext();

		scanPoints = new ArrayList<Scanpoint>();
		colData = new int[2000][2000][3];
		bw_data = new Byte[2000][2000];
		camImageView = (ImageView) findViewById(R.id.imageView1);
		resImageView = (ImageView) findViewById(R.id.imageView2);
		mPreview = (FrameLayout) findViewById(R.id.camera_preview);

		initCamera();
		// initCamera has already called finish when no camera opened, so no listeners are set up.
		if (mCamera == null) return;
		txt_barcode = (EditText) findViewById(R.id.txtBarcodeValue);
		txt_code = (TextView) findViewById(R.id.txtCode);
		txt_color = (TextView) findViewById(R.id.txtColor);

		mPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCamera.autoFocus(null);
			}
		});
		camImageView.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				boolean scan;
				// The image matrix maps bitmap pixels to view coordinates, so its inverse turns
				// the touch position into the bitmap pixel under the finger.
				Matrix inverse = new Matrix();
				camImageView.getImageMatrix().invert(inverse);

				float[] pts = { event.getX(), event.getY() };
				inverse.mapPoints(pts);

				int x = (int) Math.floor(pts[0]);
				int y = (int) Math.floor(pts[1]);
				// Touches outside the picture, or before the first one, have no pixel data.
				if (x < 0 || y < 0 || x >= bw_data.length || y >= bw_data[x].length || bw_data[x][y] == null) return false;
				
				scan = scanBox(x, y, 40, 70); 
				
				
				// The black column shows 1 when the pixel was stored as 0.
				txt_color.setText("color " + x + " & " + y + " : r : " + colData[x][y][0]+" g " + colData[x][y][1]+" b:"+ colData[x][y][2]+" black " + ((bw_data[x][y] == 0)?1:0) +" scan: " + ((scan)?1:0));
				
				Log.d("X & Y", x +" "+ y);
				return false;
			}
		});

		reloadCamera();

		captureButton = (Button) findViewById(R.id.btnAddSave);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Points from the previous picture are dropped, so the count shown after this
				// capture covers only the new one.
				scanPoints.clear();
				mCamera.takePicture(null, null, jpegCallback);
			}
		});

		Button clrButton = (Button) findViewById(R.id.btnclearData);
		clrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Only the views are emptied; colData and bw_data still hold the last picture, so
				// touches keep reporting it.
				camImageView.setImageDrawable(null);
				resImageView.setImageDrawable(null);
				txt_code.setText("");
			}
		});
		Button exitButton = (Button) findViewById(R.id.btncExitCamera);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraActivity.this.finish();
			}
		});

	}

	
	private void reloadCamera() {
		
		mCamera.setPreviewCallback(new PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
			}
		});
		
		mCamera.startPreview();
		// Cameras without smooth zoom keep the preview at its default zoom.
		if (!mCamera.getParameters().isSmoothZoomSupported()) {
			return;
		}
		// Zooms smoothly to half the maximum by integer division, for example step 15 when the
		// maximum is 30 or 31.
		mCamera.startSmoothZoom(mCamera.getParameters().getMaxZoom() / 2);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			// The preview is stopped and the callback cleared before release. mCamera is set to
			// null so onResume knows to open it again. A failure here, such as when no camera was
			// ever opened, is only logged.
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate has opened the camera already; after a pause it was released and opens again.
		if (mCamera == null) initCamera();
		Log.d("log", "on resume camera");
	}

	private void initCamera() {
		mCamera = getCameraInstance();
		// The camera is in use by another app or missing: the screen closes instead of crashing.
		if (mCamera == null) {
			Toast.makeText(CameraActivity.this, "Failed. Try Again", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		Parameters parameters = mCamera.getParameters();
		parameters.set("orientation", "portrait");

		List<Size> sizes = parameters.getSupportedPictureSizes();

		// pick the first picture size with a width between 1280 and 1600
		for (Size size : sizes) {
			if (1280 <= size.width && size.width <= 1600) {
				// The chosen size is used for both preview and picture; if no supported width
				// falls in the range, the camera keeps its defaults.
				parameters.setPreviewSize(size.width, size.height);
				parameters.setPictureSize(size.width, size.height);
				break;
			}
		}
		
		mCamera.setParameters(parameters);
		// Any earlier preview view is removed first, so a reopened camera does not stack a second
		// preview.
		mPreview.removeAllViews();

		mCameraPreview = new CameraPreview(myContext, mCamera);
		mPreview.addView(mCameraPreview);
	}

	private Camera getCameraInstance() {
		Camera c = null;
		try {
			// Camera.open() opens the first back-facing camera and throws when it is busy or
			// absent, which leaves c null.
			c = Camera.open();
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return c;
	}

	PictureCallback jpegCallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			// decode Bitmap from data
			Bitmap cam = BitmapFactory.decodeByteArray(data, 0, data.length);

			// rotateImage returns null unchanged, so a failed decode reaches the else branch
			// below.
			cam = rotateImage(cam, 90);

			if (cam != null) {

				camImageView.setImageBitmap(cam);
				// A mutable copy is processed because convertBW_img paints into its argument; the
				// rotated photo itself stays unchanged in camImageView.
				Bitmap bw = convertBW_img(cam.copy(cam.getConfig(), true),90, 170);
				// Read after convertBW_img, because that call fills scanPoints.
				int scan = scanPoints.size();
				
				resImageView.setImageBitmap(bw);

				txt_code.setText("src :" + cam.getWidth() + " x "	+ cam.getHeight() +" list:"+scan);

			} else {
				Toast.makeText(CameraActivity.this, "Failed. Try Again",
						Toast.LENGTH_LONG).show();
			}

			// restart camera
			reloadCamera();
		}
	};

	/**
	 * Rotates the image and crops it to a square of its shorter side.
	 * 
	 * @param bmp
	 * @param orientation
	 * @return
	 */
	public static Bitmap rotateImage(Bitmap bmp, int orientation) {
		if (bmp != null) {
			int bmpWidth = bmp.getWidth();
			int bmpHeight = bmp.getHeight();

			// The crop size comes from the unrotated size. For example, 1600 x 1200 gives 1200 x
			// 1200, and after the quarter turn to 1200 x 1600 the top-left 1200 x 1200 is kept.
			int newW = bmpWidth;
			int newH = bmpHeight;
			if (newH > newW)
				newH = newW;

			if (newH < newW)
				newW = newH;

			Matrix matrix = new Matrix();
			// Orientations 0 and 90 both give a quarter turn. Any value other than the four listed
			// skips rotation, but the image is still cropped.
			switch (orientation) {
			case 0:
				matrix.postRotate(90);
				break;
			case 90:
				matrix.postRotate(90);
				break;
			case 180:
				matrix.postRotate(180);
				break;
			case 270:
				matrix.postRotate(270);
				break;
			default:
				break;
			}
			Bitmap srcBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight,
					matrix, true);
			return Bitmap.createBitmap(srcBmp, 0, 0, newW, newH);
		}
		return bmp;
	}

	public Bitmap toGrayscale(Bitmap bmpOriginal, int newWidth, int newHeight) {
		int height = bmpOriginal.getHeight();
		int width = bmpOriginal.getWidth();

		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bmpOriginal, 0, 0, paint);

		int sourceWidth = bmpGrayscale.getWidth();
		int sourceHeight = bmpGrayscale.getHeight();

		// Compute the scaling factors to fit the new height and width,
		// respectively.
		// To cover the final image, the final scaling will be the bigger
		// of these two.
		float xScale = (float) newWidth / sourceWidth;
		float yScale = (float) newHeight / sourceHeight;
		// For a 1200 x 1200 source and a 600 x 400 target, xScale is 0.5 and yScale about 0.33.
		// The scale of 0.5 gives 600 x 600, drawn from y 20 to 620 and cut off at 400.
		float scale = Math.max(xScale, yScale);

		// Now get the size of the source bitmap when scaled
		float scaledWidth = scale * sourceWidth;
		float scaledHeight = scale * sourceHeight;

		// Center horizontally, keep a fixed top offset
		float left = (newWidth - scaledWidth) / 2;
		float top = 20;

		// The target rectangle for the scaled version of the source bitmap
		RectF targetRect = new RectF(left, top, left + scaledWidth, top
				+ scaledHeight);

		// Finally, we create a new bitmap of the specified size and draw our
		// new,
		// scaled bitmap onto it.
		Bitmap dest = Bitmap
				.createBitmap(newWidth, newHeight, bmpGrayscale.getConfig());
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(bmpGrayscale, null, targetRect, null);

		return dest;
	}
	
	/**
	 *  convert color image , return black and white 
	 * @param img
	 * @return
	 */
	public Bitmap convertBW_img(Bitmap img, int scanW, int scanH) {
		int ro, go, bo;
		int myW = img.getWidth();
		int myH = img.getHeight();

		int max_col, min_col;
		int [][]color_max = new int[myW][myH];
		int [][]color_min = new int[myW][myH];
		
		// The first pass stores every pixel's channels in colData and its state in bw_data. For
		// example, (120, 200, 90) has smallest channel 90, not above 100, so it is stored black
		// (0), while (150, 180, 110) is stored white (1).
		for (int x = 0; x < myW; x++) {
			for (int y = 0; y < myH; y++) {
				Boolean isBlack;
				isBlack = true;

				// get the color pixel at x,y
				int pixel = img.getPixel(x, y);
				// get pixel color value
				ro = Color.red(pixel);
				bo = Color.blue(pixel);
				go = Color.green(pixel);

				// save data
				colData[x][y][0] = ro;
				colData[x][y][1] = go;
				colData[x][y][2] = bo;

				max_col = Math.max(ro, bo);
				max_col = Math.max(max_col, go);
				
				min_col = Math.min(ro, bo);
				min_col = Math.min(min_col, go);

				
				
				color_max[x][y] = max_col;
				color_min[x][y] = min_col;
				
				if (min_col > 100) {
					isBlack = false;
				}

				if (isBlack) {
					bw_data[x][y] = 0;
				} else {
					bw_data[x][y] = 1;
				}
			}
		}
		
		//scan for eyes 
		int skp;
		int ccwt;
		int ccbk;
		int scan = 5;
		boolean corner;
		// The second pass visits every second row and column, keeping a 10-pixel margin plus the
		// box width and height away from the far edges.
		for (int x = 10; x < myW-scanW-10; x=x+2) {
			for (int y = 10; y < myH-scanH-10; y=y+2) {
				
				// Only white or already marked pixels start a candidate box.
				if(bw_data[x][y] !=0)
				{
					corner = true;
					ccbk 	= 0;
					skp 	= 1;
					ccwt 	= 0;
					// Steps i = 1 to 4 probe the edges of a scanW by scanH box at offsets 3, 6, 9
					// and 12: down the left and right sides and along the top and bottom. Any
					// white probe rejects the box. The diagonal pixels (x+i, y+i) are counted as
					// black or white.
					for(int i=1; i<scan; i++)
					{
						// |
						if(bw_data[x][y+i*3] == 1) corner = false;
						if(bw_data[x+scanW][y+i*3] == 1) corner = false;
						// -
						if(bw_data[x+i*3][y] == 1) corner = false;
						if(bw_data[x+i*3][y+scanH] == 1) corner = false;
						
						// cross
						if(bw_data[x+i][y+i] == 0) ccbk++;
						else if(bw_data[x+i][y+i] == 1) ccwt++;
						
						if(!corner)
						{
							break;
						}

						skp++;
					}
					// A box is kept only if every probe is non-white and the short diagonal holds
					// at least one black and one white pixel. Its corner is set to 2, so the
					// drawing pass leaves it in its photo colour.
					if(corner && ccbk > 0 && ccwt>0){
						scanPoints.add(new Scanpoint(x, y, scanW, scanH));
						bw_data[x][y] = 2;
					}
					
					// skp counts completed steps starting from 1, added on top of the loop's own
					// step of 2: a rejection at i = 1 moves y by 3, a full check by 7.
					y = y + skp;
				}
			}
		}
		//write default board
		for (int x = 10; x < myW-10; x++) {
			for (int y = 10; y < myH-10; y++) {
				
				if(bw_data[x][y] == 0)
				{
					img.setPixel(x, y, Color.BLACK);
				}
				else if(bw_data[x][y] == 1)
				{
					img.setPixel(x, y, Color.WHITE);
				}
			}
		}
		
		// Each found point gets a red plus sign reaching 2 pixels each way; points start at least
		// 10 pixels from the edge, so these pixels lie inside the picture.
		for (Scanpoint sp : scanPoints) {
			img.setPixel(sp.getX(), sp.getY(), Color.RED);
			img.setPixel(sp.getX()+1, sp.getY(), Color.RED);
			img.setPixel(sp.getX()+2, sp.getY(), Color.RED);
			img.setPixel(sp.getX()-1, sp.getY(), Color.RED);
			img.setPixel(sp.getX()-2, sp.getY(), Color.RED);
			
			img.setPixel(sp.getX(), sp.getY()+1, Color.RED);
			img.setPixel(sp.getX(), sp.getY()+2, Color.RED);
			img.setPixel(sp.getX(), sp.getY()-1, Color.RED);
			img.setPixel(sp.getX(), sp.getY()-2, Color.RED);
			Log.d("yellow", "x :" + sp.getX() + " y:"	+ sp.getY());			
		}
		return img;
	}
	
	private boolean scanBox(int x, int y,int scanW,	int scanH) {
		bw_data[x][y].byteValue();
		
		return false;		
		
	}
}
