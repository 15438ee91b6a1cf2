package mn.btgt.manager.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

/**
 * Loads an image from a URL with Volley into an ImageView, as a BitmapDrawable.
 */
public class imageLoad2 {
    private RequestQueue queue;
    private Context context;

    public void initVolley(Context context) {
        this.context = context;
        this.queue = Volley.newRequestQueue(context);
    }

    /** Loads url, scaled down to at most size x size, into target. */
    public void showImage(String url, final ImageView target, int size) {
        queue.add(new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                target.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
            }
        }, size, size, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("imageLoad2", "image: " + error);
            }
        }));
    }
}
