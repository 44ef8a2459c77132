package fi.dallatra.ape.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole process. It keeps only the application context, so an
 * activity passed in is not held.
 */
public class CustomVolleyRequestQueue {

    private static CustomVolleyRequestQueue instance;

    private final Context appContext;
    private RequestQueue requestQueue;

    private CustomVolleyRequestQueue(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized CustomVolleyRequestQueue getInstance(Context context) {
        if (instance == null) instance = new CustomVolleyRequestQueue(context);
        return instance;
    }

    /**
     * The queue and its worker threads start on first use.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(appContext);
        return requestQueue;
    }
}
