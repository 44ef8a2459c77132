/*
 * Contract for objects that write themselves to, and refill themselves from, org.json JSONObjects.
 */
package fi.dallatra.ape.pricecalc;

import org.json.JSONException;
import org.json.JSONObject;

public interface IJSONable {
    JSONObject toJSONObject() throws JSONException;
    void fromJSONObject(JSONObject jo) throws JSONException;
}
