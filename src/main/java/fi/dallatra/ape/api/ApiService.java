package fi.dallatra.ape.api;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BuildConfig;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.volley.CustomVolleyRequestQueue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.openapitools.client.model.Token;

/**
 * REST token and order API. The token (a JWT) comes from POST APP_API_BASE_PATH/token for the
 * logged-in user and car, and is kept in appPrefs under TOKEN_JWT, with the Firebase token under
 * FIREBASE_JWT. Every request is asynchronous, through the app's Volley queue.
 */
public class ApiService {

    private static final String TAG = "ApiService";

    // A token with less than this left before its exp is renewed.
    private static final long RENEW_BEFORE_MS = 5 * 60 * 1000;

    // Long enough for a slow server; no retry, so a POST is never sent twice.
    private static final int TIMEOUT_MS = 20000;

    // Dates go out as ISO-8601 in UTC, e.g. 2024-05-02T06:30:00.000Z. Gson's default form depends
    // on the locale. Reading also takes the form without milliseconds.
    private static final String ISO_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String ISO_SECONDS = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    out.value(utcFormat(ISO_MILLIS).format(value));
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    String text = in.nextString();
                    try {
                        return utcFormat(ISO_MILLIS).parse(text);
                    } catch (ParseException e) {
                        try {
                            return utcFormat(ISO_SECONDS).parse(text);
                        } catch (ParseException e2) {
                            throw new JsonSyntaxException(text, e2);
                        }
                    }
                }
            }.nullSafe())
            .create();

    // Kept from authenticate, because checkAndUpdateToken and the order API get no Context.
    private static Context appContext;
    private static OrderApi orderApi;

    /**
     * Asks for a new token for the logged-in user and car and stores it when it arrives. Does
     * nothing without a session.
     */
    public static void authenticate(Context context) {
        appContext = context.getApplicationContext();
        ApeComm.SessionInfo session = AppGlobals.Comm(appContext).getSessionInfo();
        if (session == null) {
            Log.w(TAG, "No session, no token asked");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("yid", session.YID);
        body.addProperty("carReg", session.CarRegNumber);

        queue().add(new GsonRequest<>(BuildConfig.APP_API_BASE_PATH + "/token", body, Token.class, null,
                new Response.Listener<Token>() {
                    @Override
                    public void onResponse(Token token) {
                        if (token == null || token.getJwt() == null) {
                            Log.w(TAG, "Token reply without jwt");
                            return;
                        }
                        AppGlobals.prefsEditor.putString(AppGlobals.TOKEN_JWT, token.getJwt());
                        AppGlobals.prefsEditor.putString(AppGlobals.FIREBASE_JWT, token.getFirebase());
                        AppGlobals.prefsEditor.apply();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(TAG, "Token request failed: " + error);
                    }
                }));
    }

    /**
     * Renews the token when it is missing, unreadable or close to its exp. Does nothing before the
     * first authenticate.
     */
    public static void checkAndUpdateToken() {
        if (appContext == null || AppGlobals.appPrefs == null) return;
        String jwt = AppGlobals.appPrefs.getString(AppGlobals.TOKEN_JWT, null);
        if (jwt == null || expiresAt(jwt) - System.currentTimeMillis() < RENEW_BEFORE_MS) authenticate(appContext);
    }

    public static OrderApi getOrderApi() {
        if (orderApi == null) orderApi = new OrderApi();
        return orderApi;
    }

    /**
     * The JWT's exp in milliseconds since the epoch, read from its base64url payload; 0 when it
     * cannot be read.
     */
    static long expiresAt(String jwt) {
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) return 0;
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8)).optLong("exp", 0) * 1000;
        } catch (IllegalArgumentException | JSONException e) {
            return 0;
        }
    }

    /**
     * The stored token, null before the first one arrives.
     */
    static String jwt() {
        return AppGlobals.appPrefs == null ? null : AppGlobals.appPrefs.getString(AppGlobals.TOKEN_JWT, null);
    }

    static RequestQueue queue() {
        return CustomVolleyRequestQueue.getInstance(appContext).getRequestQueue();
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * POSTs body as Gson JSON, with "Authorization: Bearer jwt" when jwt is given, and reads the
     * reply into type. A reply Gson cannot read is a ParseError.
     */
    static class GsonRequest<T> extends JsonRequest<T> {

        private final Class<T> type;
        private final String jwt;

        GsonRequest(String url, Object body, Class<T> type, String jwt,
                    Response.Listener<T> listener, Response.ErrorListener errorListener) {
            super(Request.Method.POST, url, GSON.toJson(body), listener, errorListener);
            this.type = type;
            this.jwt = jwt;
            setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            if (jwt == null) return super.getHeaders();
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + jwt);
            return headers;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                return Response.success(GSON.fromJson(json, type), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JsonParseException e) {
                return Response.error(new ParseError(e));
            }
        }
    }
}
