package fi.dallatra.ape;

import android.content.Context;
import android.util.Log;

import fi.dallatra.ape.util.ApeUtil;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Regional settings from res/raw/regional.json: per region the monetary format and unit, and the
 * sub-regions (key = PriceCalcType constant) with their flags. Not ready until setRegion has found
 * the region and sub-region.
 */
public class RegionalManager {
    private static final String TAG = "Region";
    private static final RegionalManager instance = new RegionalManager();

    private Context ctx;
    private String region;
    private JSONObject regionJSON;
    private JSONObject subRegionJSON;

    public static RegionalManager getInstance(Context ctx) {
        instance.ctx = ctx.getApplicationContext();
        return instance;
    }

    public static RegionalManager getInstance() {
        return instance;
    }

    private static JSONObject readRegion(Context ctx, String region) throws Exception {
        InputStream in = ctx.getResources().openRawResource(R.raw.regional);
        try {
            return ((JSONObject) new JSONTokener(ApeUtil.streamReadToEnd(in)).nextValue()).optJSONObject(region);
        } finally {
            in.close();
        }
    }

    /**
     * Selects the region and its sub-region; returns the sub-region's name, or null (not ready)
     * when either is unknown.
     */
    public synchronized String setRegion(String region, int contractPriceCalcType) {
        this.region = region;
        regionJSON = null;
        subRegionJSON = null;
        try {
            JSONObject r = readRegion(ctx, region);
            JSONArray subs = r.getJSONArray("subRegions");
            for (int i = 0; i < subs.length(); i++) {
                if (subs.getJSONObject(i).getInt("key") == contractPriceCalcType) {
                    regionJSON = r;
                    subRegionJSON = subs.getJSONObject(i);
                    return subRegionJSON.getString("name");
                }
            }
            Log.e(TAG, "unknown sub-region " + contractPriceCalcType + " of " + region);
        } catch (Exception e) {
            Log.e(TAG, "unknown region " + region, e);
        }
        return null;
    }

    public boolean isReady() {
        return subRegionJSON != null;
    }

    public String getRegion() {
        return region;
    }

    public String getMonetaryFormat() {
        return regionJSON == null ? null : regionJSON.optString("monetaryFormat");
    }

    public String getMonetaryUnit() {
        return regionJSON == null ? null : regionJSON.optString("monetaryUnit");
    }

    /** Flags of the selected sub-region, e.g. "M.zeroDistanceOnNewCargobook"; null when not ready. */
    public JSONObject getSubRegionJSON() {
        return subRegionJSON;
    }

    /**
     * Sub-regions of region as "key name" (name is one word); empty for an unknown region.
     */
    public static String[] getSubRegionOptions(Context ctx, String region) throws Exception {
        JSONObject r = readRegion(ctx, region);
        if (r == null) return new String[0];
        JSONArray subs = r.getJSONArray("subRegions");
        String[] opts = new String[subs.length()];
        for (int i = 0; i < subs.length(); i++)
            opts[i] = subs.getJSONObject(i).getInt("key") + " " + subs.getJSONObject(i).getString("name");
        return opts;
    }
}
