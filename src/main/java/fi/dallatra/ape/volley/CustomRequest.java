package fi.dallatra.ape.volley;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Posts form params (VolleyRequests puts one "json" field in them) and reads the reply as a JSON
 * array. Volley's JsonArrayRequest cannot send form params, hence this class.
 */
public class CustomRequest extends Request<JSONArray> {

    // The e-mail endpoints can take a while. No retry: a retried POST could send the e-mail twice.
    private static final int TIMEOUT_MS = 30000;

    private final Response.Listener<JSONArray> listener;
    private final Map<String, String> params;

    public CustomRequest(int method, String url, Map<String, String> params,
                         Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Volley encodes these as the body, application/x-www-form-urlencoded; charset=UTF-8.
     */
    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    /**
     * Anything but a JSON array (an object, plain text, an empty body) becomes a ParseError and
     * goes to the error listener.
     */
    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONArray(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONArray response) {
        listener.onResponse(response);
    }
}
