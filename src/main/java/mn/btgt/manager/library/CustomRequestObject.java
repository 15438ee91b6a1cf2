/*
 * Wraps a CustomRequest built from the same arguments and delegates headers, params and retry
 * policy to it, while parsing the body itself as a JSONObject. For GET the params are moved into
 * the URL at construction, since Volley sends getParams only in a request body. The inner request
 * serves only as the source of headers and params, and this class does not queue it.
 */
package mn.btgt.manager.library;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * CustomRequest's twin whose result is a JSONObject: the same headers and params, which a GET
 * carries in its URL.
 */
public class CustomRequestObject extends Request<JSONObject> {
    private final Response.Listener<JSONObject> listener;
    private final CustomRequest form;

    public CustomRequestObject(int method, String url, String imei, String devId, String Password, Map<String, String> params,
                               Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
        // The inner request gets a null listener because only its headers, params and retry policy
        // are used, never its response.
        this(method, url, new CustomRequest(method, url, imei, devId, Password, params, null, errorListener),
                reponseListener, errorListener);
    }

    private CustomRequestObject(int method, String url, CustomRequest form,
                                Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
        // withQuery is static because the call to super must come first, so the final URL is
        // decided before this object exists.
        super(method, method == Method.GET ? withQuery(url, form) : url, errorListener);
        setRetryPolicy(form.getRetryPolicy());
        this.listener = reponseListener;
        this.form = form;
    }

    private static String withQuery(String url, CustomRequest form) {
        Uri uri = Uri.parse(url);
        Uri.Builder b = uri.buildUpon();
        try {
            // a parameter the caller already put in the URL is not added twice
            for (Map.Entry<String, String> e : form.getParams().entrySet())
                if (uri.getQueryParameter(e.getKey()) == null) b.appendQueryParameter(e.getKey(), e.getValue());
        } catch (AuthFailureError e) {
            // If the params cannot be built, the GET goes to the URL exactly as given.
            return url;
        }
        return b.build().toString();
    }

    @Override
    public Map<String, String> getHeaders() {
        return form.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return form.getParams();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded with the charset named in the response headers before JSON
            // parsing.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // A body that is not a JSON object, such as a bare "-11", reaches the error listener
            // as a ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
