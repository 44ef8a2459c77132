/*
 * Holds process-wide state as static fields: a database handler, file store, server connection and
 * TDS object, the parsed client configuration with three feature flags, a Bluetooth receipt
 * printer and shared-preference keys. Each of the four objects has a getter that builds it on
 * first use. initialize() builds everything eagerly in a fixed order: database, crash logging,
 * configuration, regional and price setup, connection, printer, TDS. initializeDoneHandle lets
 * initialize() run once until forceReinitialize() or deinitialize() clears it. onCreate only opens
 * the shared preferences and does not call initialize().
 */
package fi.dallatra.ape;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import fi.dallatra.ape.afs.ApeFS;
import fi.dallatra.ape.bt.BluetoothService;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.tds.TDS;
import fi.dallatra.ape.util.ApeUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;

public class AppGlobals extends MultiDexApplication {

    /**
     * Set by AFS() to the data directory plus ape and by initialize() to the files directory, so
     * its value depends on which of the two set it last.
     */
    public static String AppDataRoot;
    public static String LogFileRoot;

    private static DatabaseHandler DatabaseInstance;
    private static ApeFS AFSInstance;
    private static ApeComm CommInstance;
    private static TDS TDSInstance;

    public static Mailbox Mailbox;

    public static BluetoothService Printer;

    /**
     * Parsed client configuration; null until initialize() loads it from client.conf or from the
     * bundled template.
     */
    public static JSONObject Conf;

    // shared preferences and their keys
    public static SharedPreferences appPrefs;
    /**
     * One editor shared by all callers; changes made through it are stored only once someone
     * commits or applies it.
     */
    public static SharedPreferences.Editor prefsEditor;
    public static final String PREFS_NAME = "appPrefs";
    public static final String PREFS_PRODUCT_TYPE_NAME = "selectedProductTypeName";
    public static final String PREFS_PRODUCT_TYPE_ID = "selectedProductTypeId";

    public static final String PREFS_TRIP_METER_1 = "tripMeter1";
    public static final String PREFS_TRIP_METER_2 = "tripMeter2";
    public static final String PREFS_TRIP_METER_3 = "tripMeter3";
    public static final String PREFS_METER_TOGGLE_TIME = "meterToggleTime";
    public static final String PREFS_METER_TOGGLE_KM = "meterToggleKm";

    public static final String PREFS_SESSIONINFO_CARNUMBER = "sessionInfoCarNumber";
    public static final String PREFS_SESSIONINFO_CARREG = "sessionInfoCarReg";
    public static final String PREFS_SESSIONINFO_CARID = "sessionInfoCarId";
    public static final String PREFS_SESSIONINFO_USERID = "sessionInfoUserId";
    public static final String PREFS_SESSIONINFO_SHORT_USERID = "sessionInfoShortUserId";
    public static final String PREFS_SESSIONINFO_USER_FULLNAME = "sessionInfoUserFullName";
    public static final String PREFS_SESSIONINFO_YID = "sessionInfoYID";
    public static final String WASTE_FORM_DRIVER_INFO = "wasteDriverInfo";
    public static final String WASTE_FORM_DRIVER_INFO_CONTACT = "wasteDriverContact";
    public static final String WASTE_FORM_DRIVER_INFO_ADDRESS = "wasteDriverAddress";
    public static final String WASTE_FORM_DRIVER_INFO_ZIP_CITY = "wasteDriverZipCity";
    public static final String WASTE_FORM_DRIVER_INFO_PHONE = "wasteDriverPhone";
    public static final String FIREBASE_JWT = "firebaseJwt";
    public static final String TOKEN_JWT = "tokenJwt";


    /**
     * Read from the configuration in initialize() and false when absent; if loading falls back to
     * the template they keep their previous values.
     */
    public static boolean EMOD_IMSG;
    public static boolean EMOD_METER;
    public static boolean EMOD_TDS;

    private static Thread.UncaughtExceptionHandler androidDefaultUEH;


    /**
     * The first call fixes LogFileRoot and AppDataRoot and builds the file store with the
     * application context; if construction throws IOException the instance stays null and the next
     * call tries again.
     */
    public static ApeFS AFS(Context context) {
        if (AFSInstance == null) {
            LogFileRoot = context.getApplicationInfo().dataDir + File.separator + "ape";

            AppDataRoot = context.getApplicationInfo().dataDir + File.separator + "ape";
            Log.wtf("instancetest", "INIT AFS");
            try {
                AFSInstance = new ApeFS(context.getApplicationContext(), AppGlobals.AppDataRoot);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return AFSInstance;
    }


    /**
     * Gets its connection through Comm(), so a missing connection is built first; if that build
     * fails, TDS receives null.
     */
    public static TDS TDS(Context context) {
        if (TDSInstance == null) {
            Log.wtf("instancetest", "INIT TDS");
            TDSInstance = new TDS(context.getApplicationContext(), Comm(context));
        }

        return (TDSInstance);
    }

    /**
     * Unlike the other getters this passes the given context rather than the application context,
     * and it calls init() before returning.
     */
    public static DatabaseHandler Database(Context context) {
        if (DatabaseInstance == null) {
            Log.wtf("instancetest", "INIT DB");
            DatabaseInstance = new DatabaseHandler(context);
            DatabaseInstance.init();
        }

        return (DatabaseInstance);
    }

    public static ApeComm Comm(Context context) {
        // Any exception, including one from setSessionInfo, leaves the instance null, so a later
        // call retries the whole setup.
        if (CommInstance == null) {
            Log.wtf("instancetest", "INIT COMM");
            try {
                ApeCommCertificates certs = new ApeCommCertificates(context);
                CommInstance = new ApeComm(BuildConfig.TMCP_ADDRESS, BuildConfig.TMCP_PORT,
                        certs, ProductInfo.getApeVersion(context), context, "apecomm0");

                CommInstance.setSessionInfo();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        return (CommInstance);
    }

    /**
     * Drops the four cached objects so the getters rebuild them; printer, configuration and
     * initializeDoneHandle stay as they are, so initialize() still returns early.
     */
    public static void nullifyInstances() {
        CommInstance = null;
        TDSInstance = null;
        AFSInstance = null;
        DatabaseInstance = null;
    }

    public static Object initializeDoneHandle = null;

    /**
     * Clears the guard so initialize() runs its full sequence again with the application context.
     */
    public static void forceReinitialize(Context ctx) {
        initializeDoneHandle = null;
        initialize(ctx.getApplicationContext());
    }

    public static void initialize(Context ctx) {
        Logger logger = LogManager.getLogger("Globals");

        Log.wtf("permissiontest", "initializing appglobals");

        // The handle is set only as the last step, so a run that throws outside its try blocks is
        // repeated on the next call.
        if (initializeDoneHandle != null) {
            Log.wtf("permissiontest", "initialize done already, returning");
            return;
        }

        AppGlobals.AppDataRoot = ctx.getFilesDir().getPath();
        // Always replaces any database handler a getter built earlier.
        AppGlobals.DatabaseInstance = new DatabaseHandler(ctx);
        AppGlobals.DatabaseInstance.init();

        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        final Thread.UncaughtExceptionHandler previousUEH = androidDefaultUEH;
        logger.debug("default UEH: " + androidDefaultUEH);

        // Logs the exception, then passes it on to the handler that was installed before. Each
        // full run wraps the current handler again, so after forceReinitialize an exception is
        // logged once per wrapping.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {

                Logger logger = LogManager.getLogger("Globals");
                logger.error("UNHANDLED EXCEPTION @ thread " + paramThread.getName(), paramThrowable);
                previousUEH.uncaughtException(paramThread, paramThrowable);
            }
        });


        try {
            AppGlobals.AFSInstance = new ApeFS(ctx, AppGlobals.AppDataRoot);

            logger.info("loading client.conf...");
            // Read from the app's private files; if it is missing, or anything else in this block
            // throws, the catch below replaces Conf with the bundled template.
            InputStream i = ctx.openFileInput("client.conf");
            String jsonStr = ApeUtil.streamReadToEnd(i);
            i.close();

            AppGlobals.Conf = (JSONObject) new JSONTokener(jsonStr).nextValue();
            logger.info("Conf initialized.");

            AppGlobals.EMOD_IMSG = Conf.optBoolean("EMOD_IMSG", false);
            AppGlobals.EMOD_METER = Conf.optBoolean("EMOD_METER", false);
            AppGlobals.EMOD_TDS = Conf.optBoolean("EMOD_TDS", false);


            // Client updates
            int x = 0;
            InputStream clientUpdateFile = ctx.getResources().openRawResource(R.raw.client_updates);
            String clientUpdates = ApeUtil.streamReadToEnd(clientUpdateFile);
            clientUpdateFile.close();
            JSONObject clientUp = (JSONObject) new JSONTokener(clientUpdates).nextValue();

            // Only keys absent from client.conf are copied, so existing values win. Example: if
            // client_updates holds a and b and Conf already has a, only b is added and x becomes
            // 1.
            Iterator<String> keys = clientUp.keys();
            while (keys.hasNext()) {
                String curKey = keys.next();
                if (!Conf.has(curKey)) {
                    Log.d("client_updates.json", "adding: " + curKey);
                    Conf.put(curKey, clientUp.get(curKey));

                    x++;
                }
            }

            // The file is rewritten only when at least one key was added.
            if (x > 0) {
                saveClientConf(ctx);
            }

            logger.debug(Conf.toString(1));
        } catch (Exception e) {
            try {
                logger.warn("client.conf config file not found <-> THIS MUST BE NEW INSTALL", e);

                InputStream s = ctx.getResources().openRawResource(R.raw.client);
                String template = ApeUtil.streamReadToEnd(s);
                s.close();

                // The template becomes Conf without being saved here, and the feature flags are
                // not reread from it.
                AppGlobals.Conf = (JSONObject) new JSONTokener(template).nextValue();

            } catch (Exception ex) {
                logger.fatal("client.conf.json creation from template failed", ex);
            }
        }

        InputStream pi = null;

        try {
            // getString and getInt throw if region or contractPriceCalcType is missing, which
            // skips the whole price setup; the error is logged and start-up continues.
            RegionalManager.getInstance(ctx).setRegion(AppGlobals.Conf.getString("region"), AppGlobals.Conf.getInt("contractPriceCalcType"));
            PriceCalculator calc = new PriceCalculator(AppGlobals.Conf.getInt("contractPriceCalcType"));

            Log.d("Region", "Cur fmt: " + RegionalManager.getInstance(ctx).getMonetaryFormat());
            Log.d("Region", "Cur sym: " + RegionalManager.getInstance(ctx).getMonetaryUnit());

            pi = ctx.openFileInput("pricelist.xml");
            Document doc = AppGlobals.AFSInstance.readXmlDocument(pi);
            PriceList pl = new PriceList();
            pl.Load(doc);
            calc.loadPrices(pl);

            logger.debug("PRICELIST LOADED: " + pl.DescriptionField());
        } catch (Exception e) {
            logger.error("Regional/PriceCalc INIT FAILED", e);
        } finally {
            // The price list stream is closed whether loading succeeded or not; a failing close is
            // ignored.
            if(pi != null) {
                try {
                    pi.close();
                } catch (IOException e) {}
            }
        }

        try {
            ApeCommCertificates certs = new ApeCommCertificates(ctx);
            // Replaces any earlier connection; unlike Comm(), this path does not call
            // setSessionInfo.
            AppGlobals.CommInstance = new ApeComm(BuildConfig.TMCP_ADDRESS, BuildConfig.TMCP_PORT,
                    certs, ProductInfo.getApeVersion(ctx), ctx, "apecomm0");

            logger.info("ApeComm initialized.");
        } catch (Exception e) {
            logger.fatal("Initializing Comm:", e);
        }

        try {
            // The previous printer is closed first so a rerun does not leave two open.
            if (AppGlobals.Printer != null)
                AppGlobals.Printer.close();

            // A printer starts only when BT.Printer holds at least two characters; otherwise
            // Printer keeps whatever object was closed above, or null.
            if (AppGlobals.Conf.has("BT.Printer") && AppGlobals.Conf.getString("BT.Printer").length() > 1) {
                logger.info("BT Receipt Printer init.");
                AppGlobals.Printer = new BluetoothService("Printer");
                AppGlobals.Printer.start(AppGlobals.Conf.getString("BT.Printer"));
            } else {
                logger.debug("BT Receipt Printer is not enabled.");
            }

        } catch (Exception e) {
            logger.error("Peripherals init", e);
        }

        // Built outside any try, so an exception here leaves initializeDoneHandle null.
        TDSInstance = new TDS(ctx, Comm(ctx));

        AppGlobals.initializeDoneHandle = new Object();
    }

    /**
     * Closes the database and printer and clears the guard; the cached handlers stay, and the next
     * initialize() replaces the database handler with a new one.
     */
    public static void deinitialize() {
        try {
            AppGlobals.DatabaseInstance.finalCloseDatabase();

            if (AppGlobals.Printer != null) {
                AppGlobals.Printer.close();
            }
        } catch (Exception e) {
            Log.e("deinitialize", e.getMessage());
        }

        AppGlobals.Printer = null;
        AppGlobals.initializeDoneHandle = null;
    }

    public static void saveClientConf(Context ctx) throws Exception {
        // Writes Conf as JSON indented by one space through the file-store getter, building the
        // store if needed; failures reach the caller.
        AppGlobals.AFS(ctx.getApplicationContext()).saveMiscFile("client.conf", AppGlobals.Conf.toString(1));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.w("AppGlobals", "****** ONCREATE CALLED already " + initializeDoneHandle + " ******");

        // Only the preferences are set up here; the objects above come from initialize() or the
        // getters.
        appPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefsEditor = appPrefs.edit();
    }

}
