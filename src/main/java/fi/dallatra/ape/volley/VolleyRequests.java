/*
 * Exposes the server's endpoints as static, asynchronous POST calls. Each method builds a
 * JSONObject of arguments, some read from the current session via
 * AppGlobals.Comm(context).getSessionInfo(). It serializes that object into a single form
 * parameter named json and queues a CustomRequest on the shared queue from
 * CustomVolleyRequestQueue. Replies come back as a JSONArray through the caller's VolleyCallback.
 * Nothing is returned directly, so any result can only be used inside the callback. The class
 * keeps no state of its own, and its methods can be called in any order.
 */
package fi.dallatra.ape.volley;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BuildConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for communicating with server through Volley
 */
public class VolleyRequests {

    /**
     * Every endpoint is the build-time VOLLEY_URL_PREFIX joined to a script name. The strings are
     * fixed when the class loads, so changing the prefix needs a rebuild.
     */
    private static final String URL_GET_VERSION = BuildConfig.VOLLEY_URL_PREFIX + "getVersion.php";
    private static final String URL_GET_CLOSED_CARGOBOOKS = BuildConfig.VOLLEY_URL_PREFIX + "getClosedCargobooks.php";
    private static final String URL_GET_CLOSED_CARGOBOOK_TRAVELS = BuildConfig.VOLLEY_URL_PREFIX + "getClosedCargobookTravels.php";
    private static final String URL_GET_CLOSED_ORDERS = BuildConfig.VOLLEY_URL_PREFIX + "getClosedOrders_v70.php";
    private static final String URL_SEND_CARGOBOOKS_EMAIL = BuildConfig.VOLLEY_URL_PREFIX + "sendCargobooksEmail.php";
    private static final String URL_SEND_WASTEFORM_EMAIL = BuildConfig.VOLLEY_URL_PREFIX + "sendWasteFormEmail.php";
    private static final String URL_GET_UNDELIVERED_ORDERS = BuildConfig.VOLLEY_URL_PREFIX + "getUndeliveredOrders.php";
    private static final String URL_DELETE_TRAVEL_ROW = BuildConfig.VOLLEY_URL_PREFIX + "deleteTravelRow.php";
    private static final String URL_GET_MESSAGES = BuildConfig.VOLLEY_URL_PREFIX + "getMessages.php";


    /**
     * Asks for the version on the "production" channel. The body is the form field json =
     * {"channel":"production"}.
     */
    public static void getVersionNumber(final VolleyCallback callback, Context context) {

        JSONObject args = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            args.put("channel", "production");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The server gets the whole argument object as one string in a form field, not as a JSON
        // request body. Every method in this class follows this pattern.
        params.put("json", args.toString());

        CustomRequest jsonReq = new CustomRequest(Request.Method.POST,
                URL_GET_VERSION, params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray result) {
                        callback.onSuccess(result);

                    }
                }, new Response.ErrorListener() {
            // The error listener is empty. When this request fails, the callback receives neither
            // onSuccess nor onError.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });


        // Adding the request to the queue starts it. The method then returns at once, before any
        // reply arrives.
        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonReq);

    }


    /**
     * Sends the session's car registration number as carReg. Success and failure are both logged
     * before the callback is called.
     */
    public static void getClosedCargobooks(final VolleyCallback callback, Context context) {

        JSONObject args = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            args.put("carReg", AppGlobals.Comm(context).getSessionInfo().CarRegNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("json", args.toString());

        CustomRequest jsonReq = new CustomRequest(Request.Method.POST,
                URL_GET_CLOSED_CARGOBOOKS, params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray result) {

                        // Logs the whole response array at wtf level on every success.
                        Log.wtf("testiii", result.toString());
                        callback.onSuccess(result);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.wtf("testiii", error.toString());
                callback.onError(error);
            }
        });


        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonReq);

    }

    /**
     * The cargobook ID is sent as given, under the key cargobookId.
     */
    public static void getClosedCargobookTravels(final VolleyCallback callback, Context context, String cargobookID) {

        JSONObject args = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            args.put("cargobookId", cargobookID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("json", args.toString());

        CustomRequest jsonReq = new CustomRequest(Request.Method.POST,
                URL_GET_CLOSED_CARGOBOOK_TRAVELS, params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray result) {

                        callback.onSuccess(result);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


                // Failures are only logged here. The callback is not called, so a caller waiting
                // on this request hears nothing on error.
                Log.d("testiii", error.toString());
            }
        });


        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonReq);

    }

    /**
     * Sends the session's car ID and an empty filter string. The empty filter is a fixed part of
     * every request from this method.
     */
    public static void getClosedOrders(final VolleyCallback callback, Context context) {

        JSONObject args = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            args.put("carId", AppGlobals.Comm(context).getSessionInfo().CarId);
            args.put("filter", "");
        } catch (JSONException e) {
            e.printStackTrace();

        }

        params.put("json", args.toString());

        CustomRequest jsonReq = new CustomRequest(Request.Method.POST,
                URL_GET_CLOSED_ORDERS, params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray result) {
                        callback.onSuccess(result);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // As with the travels request, an error here is logged but never reaches the
                // callback.
                Log.d("testiii", error.toString());

            }
        });


        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonReq);

    }


    /**
     * The date arguments are renamed on the wire: dateFrom goes out as "date" and dateTo as
     * "endDate". The car registration comes from the session, not from the caller.
     */
    public static void sendCargobooksEmail(final VolleyCallback callback, Context context, String email, String dateFrom, String dateTo) {

        JSONObject args = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            args.put("carReg", AppGlobals.Comm(context).getSessionInfo().CarRegNumber);
            args.put("email", email);
            args.put("date", dateFrom);
            args.put("endDate", dateTo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("json", args.toString());

        CustomRequest jsonReq = new CustomRequest(Request.Method.POST,
                URL_SEND_CARGOBOOKS_EMAIL, params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray result) {

                        callback.onSuccess(result);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                callback.onError(error);

            }
        });


        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonReq);

    }

    /**
     * The caller's entryId is sent under the key formId.
     */
    public static void sendWasteFormEmail(final VolleyCallback callback, Context context, String entryId) {

        JSONObject args = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            args.put("formId", entryId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("json", args.toString());

        CustomRequest jsonReq = new CustomRequest(Request.Method.POST,
                URL_SEND_WASTEFORM_EMAIL, params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray result) {

                        callback.onSuccess(result);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                callback.onError(error);

            }
        });


        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonReq);

    }

    /**
     * Identifies the car two ways at once, sending both the session's car ID and its registration
     * number.
     */
    public static void getUndeliveredOrders(final VolleyCallback callback, Context context) {

        JSONObject args = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            args.put("carId", AppGlobals.Comm(context).getSessionInfo().CarId);
            args.put("carReg", AppGlobals.Comm(context).getSessionInfo().CarRegNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("json", args.toString());

        CustomRequest jsonReq = new CustomRequest(Request.Method.POST,
                URL_GET_UNDELIVERED_ORDERS, params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray result) {

                        callback.onSuccess(result);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                callback.onError(error);

            }
        });


        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonReq);

    }

    /**
     * All five values are passed as strings, exactly as given. With org.json, putting a null value
     * removes the key, so a null argument is left out of the request rather than sent as null.
     */
    public static void deleteTravelRow(final VolleyCallback callback, Context context, String patsId, String startTime, String stopTime, String amount, String generatedId) {

        JSONObject args = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            args.put("patsId", patsId);
            args.put("startTime", startTime);
            args.put("stopTime", stopTime);
            args.put("amount", amount);
            args.put("generatedId", generatedId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("json", args.toString());

        CustomRequest jsonReq = new CustomRequest(Request.Method.POST,
                URL_DELETE_TRAVEL_ROW, params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray result) {

                            callback.onSuccess(result);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                callback.onError(error);

            }
        });


        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonReq);

    }

    /**
     * Identifies the request by the session's car ID and its ShortUserId, which is sent as
     * driverId.
     */
    public static void getMessages(final VolleyCallback callback, Context context) {

        JSONObject args = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();

        try {
            args.put("carId", AppGlobals.Comm(context).getSessionInfo().CarId);
            args.put("driverId", AppGlobals.Comm(context).getSessionInfo().ShortUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("json", args.toString());

        CustomRequest jsonReq = new CustomRequest(Request.Method.POST,
                URL_GET_MESSAGES, params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray result) {

                        callback.onSuccess(result);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                callback.onError(error);

            }
        });


        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonReq);

    }


    /**
     * onSuccess gets the response array. onError gets the raw VolleyError, and it is called only
     * by getClosedCargobooks, sendCargobooksEmail, sendWasteFormEmail, getUndeliveredOrders,
     * deleteTravelRow and getMessages.
     */
    public interface VolleyCallback {
        void onSuccess(JSONArray result);
        void onError(VolleyError result);
    }

}
