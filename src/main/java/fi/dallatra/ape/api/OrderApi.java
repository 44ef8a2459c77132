package fi.dallatra.ape.api;

import com.android.volley.Response;

import fi.dallatra.ape.BuildConfig;

import org.openapitools.client.model.Order;

/**
 * Loader API, got from ApiService.getOrderApi().
 */
public class OrderApi {

    OrderApi() { }

    /**
     * POSTs the order to LOADER_API_BASE_PATH/order with the stored token; the listener gets the
     * stored order. Without a token the server answers 401, which reaches the error listener.
     * Needs ApiService.authenticate to have run once (it keeps the app Context).
     */
    public void orderPost(Order order, Response.Listener<Order> listener, Response.ErrorListener errorListener) {
        ApiService.queue().add(new ApiService.GsonRequest<>(BuildConfig.LOADER_API_BASE_PATH + "/order", order, Order.class,
                ApiService.jwt(), listener, errorListener));
    }
}
