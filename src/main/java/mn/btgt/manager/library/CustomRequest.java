/*
 * Builds a Volley request that sends form parameters plus device-identifying headers and parses
 * the reply body into a JSONArray for the response listener. One timestamp is taken in the
 * constructor and reused by getHeaders and getParams. As a result, the Time header, the nuuts
 * value and the time parameter always agree, however often Volley calls them. A bare numeric body
 * becomes a one-element array holding an error object, and any other body that is not a JSON array
 * reaches the error listener as a ParseError.
 */
package mn.btgt.manager.library;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomRequest extends Request<JSONArray> {
    private Response.Listener<JSONArray> listener;
    private Map<String, String> params;
    private final String mMimeType;
    private String imei;
    private String devId;
    private String Password;
    private String time;
    private byte[] mMultipartBody;

    public CustomRequest(int method, String url, String imei, String devId, String Password, Map<String, String> params,
                         Response.Listener<JSONArray> reponseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        // Each attempt waits up to 60 seconds, and the request is retried once, with Volley's
        // default backoff multiplier applied to the timeout.
        setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        this.listener = reponseListener;
        this.params = params;
        // Fixed once here, so a retried request resends the same time rather than a fresh one.
        this.time = String.valueOf(System.currentTimeMillis());
        this.mMimeType = "application/json; charset=utf-8";
        this.mMultipartBody = new byte[0];
        this.imei = imei;
        this.devId = devId;
        this.Password = Password;

        Log.d("req Url ",url);
    }


    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> mHeaders = new HashMap<String, String>();
        mHeaders.put("Content-Type", "application/x-www-form-urlencoded");

        mHeaders.put("app", "manager");
        mHeaders.put("appV", ""+StaticLib.appV);
        mHeaders.put("Imei", imei);
        mHeaders.put("devId", devId);
        mHeaders.put("Code", Password);
        mHeaders.put("Time", time);
        // Derived from the same imei and time sent in the Imei and Time headers, so those fields
        // must not change between calls.
        mHeaders.put("nuuts", StaticLib.getSecretCode(imei, time));
        return mHeaders;
    }
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Writes into the map the caller passed in, not a copy. So params must be non-null, and
        // the caller's map gains imei and time entries.
        params.put("imei",imei);
        params.put("time",time);
        Log.d("request Get getParams",params.toString());
        return params;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.d("response",getUrl() + "  : "+ jsonString.toString());
            JSONArray a;
            // A bare numeric body is an error code; wrap it as an error object
            if(StaticLib.isNumeric(jsonString)){
                a = new JSONArray();
                JSONObject b = new JSONObject();
                b.put("success", 0 );
                // For a body of "5" this yields [{"success":0,"error":5}].
                b.put("error", Integer.parseInt(jsonString));
                a.put(b);
                Log.e("resonse is JSONobject","response : "+ a.toString());
            }else{
                // A body holding a JSON object or plain text throws JSONException here, and it is
                // returned below as a ParseError.
                a = new JSONArray(jsonString);
            }
            return Response.success(a, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }



    @Override
    protected void deliverResponse(JSONArray response) {
        Log.d("deliverResponse", response.toString());
        listener.onResponse(response);
    }


}
