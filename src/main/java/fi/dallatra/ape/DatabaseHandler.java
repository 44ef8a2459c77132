/*
 * Owns the app's local SQLite database "ape". It builds the schema, moves older schemas forward
 * one version at a time, and provides the data deletes, timestamp bookkeeping, file backup and
 * file removal the rest of the app calls. Most methods share one lazily opened handle cached in
 * instance by getDatabase; finalCloseDatabase and copyDatabase clear that cache so the next
 * getDatabase call opens the file again. The schema is the chain of SQL constants at the bottom,
 * which onCreate runs in full for a new install and onUpgrade runs step by step. A single-row
 * db_update table holds the last update timestamp, which init reads into memory and
 * setLastUpdateTimestamp rewrites.
 */
package fi.dallatra.ape;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import fi.dallatra.ape.db.Csv2Sql;
import fi.dallatra.ape.util.ApeFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * SQLiteOpenHelper subclass: the framework calls onCreate or onUpgrade the first time a database
 * is opened through super.getReadableDatabase, comparing the stored version with DATABASE_VERSION.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ape";
    /**
     * Must equal the highest case handled in onUpgrade (23 here); raising it without adding a
     * matching case and onCreate step leaves the new statements unrun.
     */
    public static final int DATABASE_VERSION = 23;   //<- katso sql versiot alempana esimerkki

    /**
     * Kept as the application context taken in the constructor, so this long-lived helper does not
     * hold on to the Context the caller passed in.
     */
    private Context context;
    /**
     * In-memory copy of the db_update row; it holds this placeholder only until init reads the
     * stored value or setLastUpdateTimestamp writes a new one.
     */
    private String lastUpdateTimestamp = "1970-01-01 00:00:00";
    private Logger log;
    /**
     * Formatter from ApeFormat used by setLastUpdateTimestamp to turn the current time into the
     * text stored in db_update.
     */
    private SimpleDateFormat sdf;
    /**
     * Filled only by getDatabase when it first opens the handle; emptyDatabase deletes the file at
     * this path, so it stays empty until getDatabase has run at least once.
     */
    private String databaseFilePath= "";
    /**
     * Shared handle returned by getDatabase; null means "not open yet", and setting it back to
     * null forces the next getDatabase call to open the database again.
     */
    private SQLiteDatabase instance = null;
    /**
     * Result of the integrity check in init; it is false until init runs and is forced to false
     * when init fails.
     */
    private boolean integrityOk = false;

    private static final String TAG = "SQLite";
    public static final String KPN_MANUAL_ID = "-1";
    public static final int KPN_DATABASE_UPDATE_INTERVAL = 60 * 15;

    /**
     * Passes the name and version to SQLiteOpenHelper, which uses them to decide between onCreate
     * and onUpgrade on the first open; no database is opened here.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
        log = Logger.getLogger(TAG);
        log.debug("DatabaseHandler construct");
        sdf = ApeFormat.sqlDateTimeFormat();
    }

    /**
     * Opens the database once and hands the same handle to every later caller until
     * finalCloseDatabase or copyDatabase clears it. The first call also records the file path that
     * emptyDatabase relies on. The DELETE and INSERT statements elsewhere in the class run on this
     * handle.
     */
    public SQLiteDatabase getDatabase() {
        if ( instance == null ) {
            Log.wtf("instancetest" , "INIT SQLiteDatabase");
            instance = super.getReadableDatabase();
            databaseFilePath = instance.getPath();
            log.debug("Created: " + databaseFilePath);
        }
        return instance;
    }

    /**
     * Startup check: opening through super.getReadableDatabase runs onCreate or onUpgrade if
     * needed, then the integrity check and the db_update read follow. Failures are logged, not
     * thrown, and leave integrityOk false.
     */
    public void init() {
        Cursor cursor = null;
        try {
            // This handle comes straight from the helper rather than from getDatabase, so instance
            // is not set here.
            SQLiteDatabase db = super.getReadableDatabase();
            log.info("SQLite db version: " + db.getVersion());

            integrityOk = db.isDatabaseIntegrityOk();
            log.info("Integrity check: " + integrityOk);
            // db_update is kept at one row by the delete-then-insert writers, so the loop normally
            // runs once; if there were several rows, the last one read would win.
            cursor = db.rawQuery("SELECT * FROM db_update", null);
            while (cursor.moveToNext()) {
                // Column 0 is last_update_timestamp, the only column of db_update; on a new
                // install this is the seed value written by onCreate.
                lastUpdateTimestamp = cursor.getString(0);
                log.debug("Last update timestamp: " + lastUpdateTimestamp);
            }
            cursor.close();
            // Closing here is skipped when an exception is thrown above, because the catch block
            // closes only the cursor.
            db.close();
        } catch (Exception e) {
            if ( cursor != null ) cursor.close();
            integrityOk = false;
            log.error("SQLITE INTEGRITY TESTS FAILED", e);
        }
    }

    /**
     * Copies the raw database file to ape.db3 in the root of external storage. It first closes the
     * helper's database and drops the cached handle so the file is not being written through this
     * object while it is copied. Errors are logged and swallowed, so callers get no signal of
     * failure.
     */
    public void copyDatabase() {

        SQLiteDatabase tmp = super.getReadableDatabase();
        // The path is read from a freshly opened handle, so the method works even if getDatabase
        // has never been called and databaseFilePath is still empty.
        String dbPath = tmp.getPath();
        tmp.close();
        // Clearing the cache makes the next getDatabase call open a new handle instead of reusing
        // one that may have been closed above.
        instance = null;

        try {
            File sd = Environment.getExternalStorageDirectory();
            if (sd.canWrite()) {
                File currentDB = new File(dbPath);
                File backupDB = new File(sd, "ape.db3");

                log.info("Trying to backup: " + currentDB.toString() + " -> " + backupDB.toString());
                // Any earlier backup is removed so the copy always starts from an empty target
                // file.
                if ( backupDB.exists() ) { backupDB.delete(); }

                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                // Copies from position 0 for the source's full size in one call; for example, a
                // file of 2,000,000 bytes is requested as a single 2,000,000-byte transfer into
                // the destination channel.
                dst.transferFrom(src, 0, src.size());

                src.close();
                dst.close();

                log.info("ape.db3 backuped successfully to: " + backupDB.toString());

            } else {
                // Without write access nothing is copied and only this error is logged.
                log.error("ape.db3 backup: " + sd.toString() + " not writable!");
            }

        } catch (Exception e) {
            log.error("copyDatabase", e);
        }
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		log.info("onCreate SQLite schema v" + DATABASE_VERSION);
		db.beginTransaction();
		try {

            db.execSQL(V1_DB_UPDATE);
			// Seeds db_update with its one row so that init finds a timestamp on the very first
			// start.
			db.execSQL(V1_DB_UPDATE_INSERT);
            db.execSQL(V1_CUSTOMERS);
            db.execSQL(V1_MONTUT);
            db.execSQL(V1_PRODUCTS);
			db.execSQL(V1_WORKSITES);
			db.execSQL(V1_WESTERN_COMPANIES);
            db.execSQL(V1_KPN_SAVED_CARGOBOOKS);
            db.execSQL(V1_KPN_SAVED_TRAVELS);

			// The orders table created here is dropped again by V2_DROP_ORDERS below, so no
			// install ends up with it; it is created only so the V2 steps run exactly as they do
			// during an upgrade.
			db.execSQL(V1_WESTERN_ORDERS);
			db.execSQL(V1_WESTERN_ORDER_ROW);

			// V2 (this schema only)
			db.execSQL(V2_DROP_ORDERS);
			db.execSQL(V2_WESTERN_ORDER_PRODUCTS);
			db.execSQL(V2_WESTERN_ORDER_ROW);
			db.execSQL(V2_WESTERN_ORDER_ROW2);

			// V3,V4 .. (this schema only)
			db.execSQL(V3_ORDER_PRODUCTS_DROP);
			db.execSQL(V3_ORDER_PRODUCTS);
			db.execSQL(V3_SAVED_TRAVELS);
			db.execSQL(V3_SAVED_TRAVELS2);
			db.execSQL(V3_SAVED_TRAVELS3);
            db.execSQL(V3_SAVED_TRAVELS4);
            db.execSQL(V3_SAVED_TRAVELS5);
            db.execSQL(V3_SAVED_TRAVELS6);

            db.execSQL(V4_CAR_STATUS);

            db.execSQL(V5_MONTUT);

            db.execSQL(V6_TRAVELS);

            db.execSQL(V7_WASTE_PRODUCTS);
            db.execSQL(V8_WASTE_STATIONS);
            db.execSQL(V9_WASTE_PRODUCT_TYPES);
            db.execSQL(V9_ORDER_LISTS);
            db.execSQL(V9_ORDER_LISTS_ORDERS);
            db.execSQL(V10_ORDER_PRODUCTS);
            db.execSQL(V11_TRAVELS);
            db.execSQL(V12_COMPANIES);
            db.execSQL(V13_MONTUT);
            db.execSQL(V14_WORKSITES_DROP);
            db.execSQL(V14_WORKSITES);
            // These six statements rebuild orderRow through a temporary table; on a new install
            // orderRow is still empty, so only the column types change.
            db.execSQL(V15_WESTERN_ORDER_ROW_TEMP);
            db.execSQL(V15_ORDERROW_COPY_TO_TEMP);
            db.execSQL(V15_ORDER_ROW_DROP);
            db.execSQL(V15_WESTERN_ORDER_ROW_WORKSITE_FIX);
            db.execSQL(V15_ORDERROW_COPY_FROM_TEMP);
            db.execSQL(V15_ORDERROW_TEMP_DROP);
            db.execSQL(V16_PRODUCTS);
            db.execSQL(V16_PRODUCT_GROUPS);
            db.execSQL(V16_PRODUCT_GROUP_LINKS);
            db.execSQL(V17_MONTTU_ALUE_LINK);
            db.execSQL(V18_ORDER_PRODUCTS);
            db.execSQL(V19_ORDER_PRODUCTS);

            db.execSQL(V20_WASTE_PRODUCT_CODELISTS);
            db.execSQL(V20_WASTE_PRODUCT_TYPES_HP_CODES);
            db.execSQL(V20_WASTE_PRODUCT_TYPES);
            db.execSQL(V20_WASTE_PRODUCT_TYPES2);
            db.execSQL(V20_WASTE_PRODUCT_TYPES3);
            db.execSQL(V20_WASTE_PRODUCT_TYPES4);
            db.execSQL(V20_WASTE_PRODUCT_TYPES5);
            db.execSQL(V20_COMPANIES);
            db.execSQL(V20_WASTE_STATIONS);
            db.execSQL(V20_CUSTOMERS);
            db.execSQL(V21_LOADING_AREAS);
            db.execSQL(V22_CUSTOMERS);
            db.execSQL(V23_KPN_OMAT_ASIAKKAAT);
            db.execSQL(V23_KPN_TYONUMEROT);
            db.execSQL(V23_KPN_OMAT_TUOTTEET);
            db.execSQL(V23_KPN_PRODUCT_TPRICE);
            db.execSQL(V23_WESTERN_MONTUT);

			// Only reached when every statement succeeded; without it, endTransaction rolls back
			// everything created above.
			db.setTransactionSuccessful();
			log.info("SQLite schema creation succeeded");
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log.warn("onUpgrade SQLite update needed up to " + newVersion);
        db.beginTransaction();
        try {
            // Starting at oldVersion + 1 skips the steps the device already has; a version number
            // with no case below is passed over without running anything.
            for ( int i=oldVersion+1; i<=newVersion; i++ ) {
                log.info("schema upgrade stage: " + i + "/" + newVersion);
                switch ( i ) {
                    // Replaces the orders table with orderProducts and moves orderCar and
                    // orderClosed onto orderRow.
                    case 2:
                        db.execSQL(V2_DROP_ORDERS);
                        db.execSQL(V2_WESTERN_ORDER_PRODUCTS);
                        db.execSQL(V2_WESTERN_ORDER_ROW);
                        db.execSQL(V2_WESTERN_ORDER_ROW2);
                        break;
                    // Dropping orderProducts discards any rows stored under the version 2 layout
                    // before it is created again.
                    case 3:
                        db.execSQL(V3_ORDER_PRODUCTS_DROP);
                        db.execSQL(V3_ORDER_PRODUCTS);
                        db.execSQL(V3_SAVED_TRAVELS);
                        db.execSQL(V3_SAVED_TRAVELS2);
                        db.execSQL(V3_SAVED_TRAVELS3);
                        db.execSQL(V3_SAVED_TRAVELS4);
                        db.execSQL(V3_SAVED_TRAVELS5);
                        db.execSQL(V3_SAVED_TRAVELS6);
                        break;
                    case 4:
                        db.execSQL(V4_CAR_STATUS);
                        break;
                    case 5:
                        db.execSQL(V5_MONTUT);
                        break;
                    case 6:
                        db.execSQL(V6_TRAVELS);
                        break;
                    case 7:
                        db.execSQL(V7_WASTE_PRODUCTS);
                        break;
                    case 8:
                        db.execSQL(V8_WASTE_STATIONS);
                        break;
                    case 9:
                        db.execSQL(V9_WASTE_PRODUCT_TYPES);
                        db.execSQL(V9_ORDER_LISTS);
                        db.execSQL(V9_ORDER_LISTS_ORDERS);
                        break;
                    case 10:
                        db.execSQL(V10_ORDER_PRODUCTS);
                        break;
                    case 11:
                        db.execSQL(V11_TRAVELS);
                        break;
                    case 12:
                        db.execSQL(V12_COMPANIES);
                        break;
                    case 13:
                        db.execSQL(V13_MONTUT);
                        break;
                    // The drop discards every stored worksite row; the new table stores
                    // TyomaaNumero and TyomaaNumero2 as text instead of integers.
                    case 14:
                        db.execSQL(V14_WORKSITES_DROP);
                        db.execSQL(V14_WORKSITES);
                        break;
                    // Rebuilds orderRow so rowWorksiteId becomes varchar, while keeping existing
                    // rows. Data goes out to orderRowTemp, the old table is dropped and created
                    // again, and the data is copied back. The statements must stay in this order,
                    // or the copy fails or the rows are lost.
                    case 15:
                        db.execSQL(V15_WESTERN_ORDER_ROW_TEMP);
                        db.execSQL(V15_ORDERROW_COPY_TO_TEMP);
                        db.execSQL(V15_ORDER_ROW_DROP);
                        db.execSQL(V15_WESTERN_ORDER_ROW_WORKSITE_FIX);
                        db.execSQL(V15_ORDERROW_COPY_FROM_TEMP);
                        db.execSQL(V15_ORDERROW_TEMP_DROP);
                        break;
                    case 16:
                        db.execSQL(V16_PRODUCTS);
                        db.execSQL(V16_PRODUCT_GROUPS);
                        db.execSQL(V16_PRODUCT_GROUP_LINKS);
                        break;
                    case 17:
                        db.execSQL(V17_MONTTU_ALUE_LINK);
                        break;
                    case 18:
                        db.execSQL(V18_ORDER_PRODUCTS);
                        break;
                    case 19:
                        db.execSQL(V19_ORDER_PRODUCTS);
                        break;
                    // Adds two code tables and extends waste_product_types, rape_companies,
                    // waste_stations and customers with new columns.
                    case 20:
                        db.execSQL(V20_WASTE_PRODUCT_CODELISTS);
                        db.execSQL(V20_WASTE_PRODUCT_TYPES_HP_CODES);
                        db.execSQL(V20_WASTE_PRODUCT_TYPES);
                        db.execSQL(V20_WASTE_PRODUCT_TYPES2);
                        db.execSQL(V20_WASTE_PRODUCT_TYPES3);
                        db.execSQL(V20_WASTE_PRODUCT_TYPES4);
                        db.execSQL(V20_WASTE_PRODUCT_TYPES5);
                        db.execSQL(V20_COMPANIES);
                        db.execSQL(V20_WASTE_STATIONS);
                        db.execSQL(V20_CUSTOMERS);
                        break;
                    case 21:
                        db.execSQL(V21_LOADING_AREAS);
                        break;
                    case 22:
                        db.execSQL(V22_CUSTOMERS);
                        break;
                    // Adds the KPN tables and western_montut; they start empty after an upgrade.
                    case 23:
                        db.execSQL(V23_KPN_OMAT_ASIAKKAAT);
                        db.execSQL(V23_KPN_TYONUMEROT);
                        db.execSQL(V23_KPN_OMAT_TUOTTEET);
                        db.execSQL(V23_KPN_PRODUCT_TPRICE);
                        db.execSQL(V23_WESTERN_MONTUT);
                        break;
                }
            }
            // Marks the combined upgrade for commit; without it, endTransaction rolls back every
            // stage run in this call.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
		// Logged only when the upgrade did not throw, because an exception leaves the method
		// through the finally block before this line.
		log.info("Updates succeeded");
	}

    /**
     * Insert data from CSV
     *
     * @param reader
     *            reader to .csv file reader
     * @throws Exception
     *             when inserting the csv data fails
     */
    public void importCSV(Reader reader) throws Exception {
        // Runs on the shared cached handle, so rows written by Csv2Sql are visible to every other
        // caller of getDatabase.
        DatabaseHandler dbh = this;
        SQLiteDatabase db = dbh.getDatabase();
        Csv2Sql csv = new Csv2Sql();

        // Csv2Sql does the parsing and inserting; any exception it throws reaches the caller
        // unchanged, and the count is logged only after a successful run.
        csv.insertCsv(reader, db, context);
        log.debug("Total rows processed: " + csv.getTotalRowsInserted());
    }

    /**
     * Returns the in-memory copy, which changes only through init and setLastUpdateTimestamp, not
     * through resetLastUpdateTimestampForFullUpdate.
     */
    public String getLastUpdateTimestamp()
    {
        return lastUpdateTimestamp;
    }

	/**
	 * Records "now" both in memory and in db_update. The delete before the insert keeps the table
	 * at a single row; last_update_timestamp is the primary key, so without the delete an equal
	 * value would break the key and different values would pile up as extra rows.
	 */
	public void setLastUpdateTimestamp() {
        lastUpdateTimestamp = sdf.format(new Date());

        SQLiteDatabase db = getDatabase();
	    db.execSQL("DELETE FROM db_update");
        // The timestamp is passed as a bound argument rather than joined into the SQL text.
        db.execSQL("INSERT INTO db_update(last_update_timestamp) VALUES (?)", new Object[]{lastUpdateTimestamp});
	}

    /**
     * Puts the same seed value that onCreate writes back into db_update, but leaves the in-memory
     * lastUpdateTimestamp unchanged; getLastUpdateTimestamp returns the old value until init reads
     * the table again.
     */
    public void resetLastUpdateTimestampForFullUpdate() {
        SQLiteDatabase db = getDatabase();
        db.execSQL("DELETE FROM db_update");
        db.execSQL("INSERT INTO db_update(last_update_timestamp) VALUES ('2000-01-01 00:00:00')");
    }

    /**
     * Closes the shared handle if it is open and always clears the cache, so a later getDatabase
     * call opens the database again; calling it twice does no harm.
     */
    public void finalCloseDatabase() {
        if ( instance != null ) instance.close();
        log.info("Database closed");
        instance = null;
    }

    /**
     * Closes the shared handle, then deletes the database file at databaseFilePath. That path is
     * set only by getDatabase, so if getDatabase never ran, the path is empty and only the "Doesnt
     * exist" warning is logged. The result of the delete is logged rather than returned.
     */
    public void emptyDatabase() {
        finalCloseDatabase();
        log.debug("deleting database @ " + databaseFilePath );
        File file = new File(databaseFilePath);
        if (file.exists()) {
            log.debug("Database deleted: " + file.delete() );
        }
        else
        {
            log.warn("Doesnt exist");
        }
    }

    /**
     * Clears twelve reference tables: customers, piles, products, worksites, companies, waste
     * data, product groups and loading areas. Saved cargobooks and travels, orders, vehicle
     * status, order lists, db_update and the V23 tables keep their rows. Each getDatabase call
     * returns the same cached handle, and the deletes run without a surrounding transaction.
     */
    public void deleteKPNData() {
        getDatabase().execSQL("DELETE FROM customers");
        getDatabase().execSQL("DELETE FROM montut");
        getDatabase().execSQL("DELETE FROM products");
        getDatabase().execSQL("DELETE FROM worksites");
        getDatabase().execSQL("DELETE FROM rape_companies");
        getDatabase().execSQL("DELETE FROM waste_products");
        getDatabase().execSQL("DELETE FROM waste_stations");
        getDatabase().execSQL("DELETE FROM waste_product_types");
        // Link rows are cleared before the group rows they point to; the same order is used for
        // the monttu_alue tables below.
        getDatabase().execSQL("DELETE FROM rape_product_group_link");
        getDatabase().execSQL("DELETE FROM rape_product_group");
        getDatabase().execSQL("DELETE FROM monttu_alue_link");
        getDatabase().execSQL("DELETE FROM monttu_alueet");
    }

    /**
     * Clears both order list tables, the per-order entries first and the lists second.
     */
    public void deleteInLogin(){
        getDatabase().execSQL("DELETE FROM order_lists_orders");
        getDatabase().execSQL("DELETE FROM order_lists");
    }

    /**
     * Clears nineteen tables: the twelve cleared by deleteKPNData plus saved cargobooks and
     * travels, orderProducts, orderRow, vehicle_status and both order list tables. db_update, the
     * waste code tables, kpn_omatAsiakkaat, kpn_tyonumerot, kpn_omatTuotteet, kpn_product_tprice
     * and western_montut are not touched.
     */
    public void deleteAllKPNData() {
        getDatabase().execSQL("DELETE FROM customers");
        getDatabase().execSQL("DELETE FROM montut");
        getDatabase().execSQL("DELETE FROM products");
        getDatabase().execSQL("DELETE FROM worksites");
        getDatabase().execSQL("DELETE FROM rape_companies");
        getDatabase().execSQL("DELETE FROM kpn_saved_cargobooks");
        getDatabase().execSQL("DELETE FROM kpn_saved_travels");
        getDatabase().execSQL("DELETE FROM orderProducts");
        getDatabase().execSQL("DELETE FROM orderRow");
        getDatabase().execSQL("DELETE FROM vehicle_status");
        getDatabase().execSQL("DELETE FROM waste_products");
        getDatabase().execSQL("DELETE FROM waste_stations");
        getDatabase().execSQL("DELETE FROM waste_product_types");
        getDatabase().execSQL("DELETE FROM order_lists");
        getDatabase().execSQL("DELETE FROM order_lists_orders");
        getDatabase().execSQL("DELETE FROM rape_product_group_link");
        getDatabase().execSQL("DELETE FROM rape_product_group");
        getDatabase().execSQL("DELETE FROM monttu_alue_link");
        getDatabase().execSQL("DELETE FROM monttu_alueet");
    }

    // ------------
    // v1 tables
    // ------------

    static final String V1_DB_UPDATE = "CREATE TABLE `db_update` (" +
            "last_update_timestamp DATETIME DEFAULT NULL," +
            "PRIMARY KEY (`last_update_timestamp`) );";

    /**
     * Run by onCreate only; an upgraded database keeps the row it already has.
     */
    static final String V1_DB_UPDATE_INSERT = "INSERT INTO db_update(last_update_timestamp) VALUES ('2000-01-01 00:00:00');"; // timestamp defined here

    /**
     * Keyed by AsiakasNro; V20 adds customers_business_id and V22 adds customers_phone, both
     * defaulting to an empty string.
     */
    static final String V1_CUSTOMERS = "CREATE TABLE `customers`(" +
            "AsiakasNro INTEGER NOT NULL," +
            "AsiakkaanNimi VARCHAR(255) DEFAULT ''," +
            "LaskutusOs1 VARCHAR(255) DEFAULT ''," +
            "LaskutusOs2 VARCHAR(255) DEFAULT ''," +
            "AsNayttoNimi VARCHAR(255)," +
            "Luotto INTEGER DEFAULT 0," +
            "PRIMARY KEY(AsiakasNro));";

    /**
     * Keyed by KasaTunnus; V5 adds disabled (default 0) and V13 adds areaId.
     */
    static final String V1_MONTUT = "CREATE TABLE `montut`(" +
            "KasaTunnus VARCHAR(255) NOT NULL," +
            "Maanomistaja VARCHAR(255) DEFAULT ''," +
            "KasaNimi VARCHAR(255)," +
            "KasaLat REAL," +
            "KasaLon REAL," +
            "TuotteenNro INTEGER," +
            "Header VARCHAR(255)," +
            "KasaTunnus2 VARCHAR(255)," +
            "PRIMARY KEY(KasaTunnus));";

    /**
     * TuotteenNro is the text primary key here; V16 adds product_type, and rape_product_group_link
     * points to this column by product_number.
     */
    static final String V1_PRODUCTS = "CREATE TABLE `products`(" +
            "TuotteenNro VARCHAR(255) NOT NULL," +
            "TuotteenNimi VARCHAR(255) DEFAULT ''," +
            "Yksikko VARCHAR(50)," +
            "Ajotuote TINYINT(1)," +
            "KasaTunnus VARCHAR(255)," +
            "Header VARCHAR(255)," +
            "TuotteenNro2 VARCHAR(255)," +
            "Hinta REAL," +
            "PRIMARY KEY(TuotteenNro));";

    /**
     * Version 1 layout with integer work site numbers; V14 drops this table and creates it again
     * with text numbers.
     */
    static final String V1_WORKSITES = "CREATE TABLE worksites (" +
            "TyomaaNumero INTEGER NOT NULL," +
            "TyomaaNimi VARCHAR(255)," +
            "AsiakasNro INTEGER," +
            "ToimitusOs1 VARCHAR(255)," +
            "ToimitusOs2 VARCHAR(255)," +
            "TyomaaLat REAL," +
            "TyomaaLon REAL," +
            "TyomaaNumero2 INTEGER," +
            "PRIMARY KEY (TyomaaNumero));";

	/**
	 * companies_id is declared PRIMARY KEY on its column; V12 adds companies_key and V20 adds
	 * companies_business_identifier.
	 */
	static final String V1_WESTERN_COMPANIES = "create table `rape_companies` (" +
		"`companies_id` int (10) PRIMARY KEY NOT NULL," +
		"`companies_name` varchar (45) DEFAULT ''," +
		"`companies_address` varchar (45) DEFAULT ''," +
		"`companies_phone_number` varchar (45) DEFAULT ''," +
		"`companies_street_address` varchar (45) DEFAULT ''," +
		"`companies_zipcode` varchar (45) DEFAULT ''," +
		"`companies_city` varchar (45) DEFAULT ''," +
		"`companies_email` varchar (255) DEFAULT ''," +
		"`companies_biller_company_id` int (11)," +
		"`companies_paaosasto_nakyvyys` tinyint (2)," +
		"`companies_billing_id` int (11) DEFAULT 0);";

    /**
     * id is assigned by AUTOINCREMENT. comment is NOT NULL with no default, so every insert must
     * give it a value, as it must for the id columns marked NOT NULL.
     */
    static final String V1_KPN_SAVED_CARGOBOOKS = "CREATE TABLE kpn_saved_cargobooks (" +
            "[id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "[cargobook_id] VARCHAR(50) NOT NULL," +
            "[order_id] INTEGER NOT NULL," +
            "[customer_id] INTEGER NOT NULL," +
            "[customer_name] VARCHAR(50) DEFAULT ''," +
            "[worksite_id] INTEGER NOT NULL," +
            "[worksite_name] VARCHAR(50) DEFAULT ''," +
            "[mass_id] INTEGER NOT NULL," +
            "[mass_name] VARCHAR(50) DEFAULT ''," +
            "[mass_unit] VARCHAR(10) DEFAULT ''," +
            "[comment] VARCHAR(255) NOT NULL," +
            "[monttu_id] VARCHAR(255)," +
            "[car_reg] VARCHAR(45) DEFAULT ''," +
            "[comment_driver] VARCHAR(255) DEFAULT ''," +
            "[state] INTEGER DEFAULT 0);";

    /**
     * Rows are tied to a saved cargobook by the text cargobook_id rather than by its numeric id.
     * V3 adds six product and pile columns, V6 adds comment and V11 adds driver_input_km. The '0'
     * defaults are text, but SQLite's integer affinity stores them as 0.
     */
    static final String V1_KPN_SAVED_TRAVELS = "CREATE TABLE kpn_saved_travels (" +
            "[id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "[cargobook_id] VARCHAR(50) NOT NULL," +
            "[start_time] DATETIME," +
            "[end_time] DATETIME," +
            "[duration] INTEGER," +
            "[distance] REAL," +
            "[amount_front] REAL," +
            "[amount_rear] REAL," +
            "[car_id] INTEGER," +
            "[car_reg] VARCHAR(10)," +
            "[drivers_id] INTEGER," +
            "[drivers_name] VARCHAR(50)," +
            "[car_type] INTEGER," +
            "[row_id] VARCHAR(50)," +
            "[travels_mass_type] VARCHAR(10)," +
            "[wait_start] INTEGER DEFAULT '0'," +
            "[wait_end] INTEGER DEFAULT '0');";

    // ------------

    // NOTE: If version fails when installing, remember to increment DATABASE_VERSION!

    // NOTE:This is not in product :)
    static final String V1_WESTERN_ORDERS = "CREATE TABLE `orders` (" +
            "`orderKey` varchar(255) NOT NULL," +
            "`orderId` int(11) DEFAULT NULL," +
            "`orderType` varchar(10) DEFAULT NULL," +
            "`orderDrivingProduct` tinyint(1) DEFAULT NULL," +
            "`orderProduct` int(11) DEFAULT NULL," +
            "`orderUnit` varchar(10) DEFAULT NULL," +
            "`orderAmount` decimal(11,2) DEFAULT NULL," +
            "`orderDeliveryAmount` decimal(11,2) DEFAULT NULL," +
            "`orderPileId` varchar(255) DEFAULT NULL," +
            "`orderStartTime` datetime DEFAULT NULL," +
            "`orderStartKm` decimal(11,2) DEFAULT NULL," +
            "`orderStartTimeCounter` varchar(20) DEFAULT NULL," +
            "`orderLoadingTime` datetime DEFAULT NULL," +
            "`orderLoadingKm` decimal(11,2) DEFAULT NULL," +
            "`orderLoadingTimeCounter` varchar(20) DEFAULT NULL," +
            "`orderEndTime` datetime DEFAULT NULL," +
            "`orderEndKm` decimal(11,2) DEFAULT NULL," +
            "`orderEndTimeCounter` varchar(20) DEFAULT NULL," +
            "`orderScreenKm` decimal(11,2) DEFAULT NULL," +
            "`orderStatus` varchar(20) DEFAULT NULL," +
            "`orderProductName` varchar(255) DEFAULT NULL," +
            "`orderTakingArea` varchar(255) DEFAULT NULL," +
            "`orderReceipt` varchar(255) DEFAULT NULL," +
            "`orderCar` varchar(45) DEFAULT NULL," +
            "`orderTrailer` varchar(45) DEFAULT NULL," +
            "`orderScaleDate` date DEFAULT NULL," +
            "`orderPrice` decimal(11,2) DEFAULT NULL," +
            "`orderPriceAmount` int(11) DEFAULT NULL," +
            "`orderUnitPrice` varchar(20) DEFAULT NULL," +
            "`orderDiscount` float DEFAULT NULL," +
            "orderClosed INTEGER DEFAULT '0'," +
            "PRIMARY KEY (`orderId`));";

    /**
     * Version 1 order header table keyed by rowOrderId; V2 appends orderCar and orderClosed, and
     * V15 changes rowWorksiteId from int to varchar.
     */
    static final String V1_WESTERN_ORDER_ROW = "CREATE TABLE `orderRow` (" +
            "  `rowOrderKey` varchar(255) NOT NULL," +
            "  `rowOrderId` int(11) DEFAULT NULL," +
            "  `rowCustomer` int(11) DEFAULT NULL," +
            "  `rowCustomerName` varchar(255) DEFAULT NULL," +
            "  `rowOrderer` varchar(255) DEFAULT NULL," +
            "  `rowPhoneNumber` varchar(50) DEFAULT NULL," +
            "  `rowBillingAddress` varchar(255) DEFAULT NULL," +
            "  `rowBillingAddress2` varchar(255) DEFAULT NULL," +
            "  `rowStatus` varchar(20) DEFAULT NULL," +
            "  `rowDeliveryTime` datetime DEFAULT NULL," +
            "  `rowWorksiteId` int(11) DEFAULT NULL," +
            "  `rowWorksiteName` varchar(255) DEFAULT NULL," +
            "  `rowDeliveryAddress` varchar(255) DEFAULT NULL," +
            "  `rowDeliveryAddress2` varchar(255) DEFAULT NULL," +
            "  `rowDeliveryLat` float DEFAULT NULL," +
            "  `rowDeliveryLon` float DEFAULT NULL," +
            "  `rowReferenceNumber` varchar(255) DEFAULT NULL," +
            "  `rowDriverNumber` varchar(255) DEFAULT NULL," +
            "  `rowHourRounding` decimal(11,2) DEFAULT NULL," +
            "  `rowCustomerEdit` varchar(255) DEFAULT NULL," +
            "  `rowInfoEdit` varchar(255) DEFAULT NULL," +
            "  `rowInfo` varchar(255) DEFAULT NULL," +
            "  `rowNote` varchar(255) DEFAULT NULL," +
            "  `rowPickUpAddress` varchar(255) DEFAULT NULL," +
            "  `rowGoods` varchar(255) DEFAULT NULL," +
            "  PRIMARY KEY (`rowOrderId`));";

    // ------------
    // v2
    // ------------

    static final String V2_DROP_ORDERS = "DROP TABLE orders";

    /**
     * First orderProducts layout, keyed by orderId alone; V3 replaces it.
     */
    static final String V2_WESTERN_ORDER_PRODUCTS = "CREATE TABLE `orderProducts` (" +
            "`orderKey` varchar(255) NOT NULL," +
            "`orderId` int(11) DEFAULT NULL," +
            "`orderRowId` int(11) DEFAULT NULL," +
            "`orderType` varchar(10) DEFAULT NULL," +
            "`orderDrivingProduct` tinyint(1) DEFAULT NULL," +
            "`orderProduct` int(11) DEFAULT NULL," +
            "`orderUnit` varchar(10) DEFAULT NULL," +
            "`orderAmount` decimal(11,2) DEFAULT NULL," +
            "`orderDeliveryAmount` decimal(11,2) DEFAULT NULL," +
            "`orderPileId` varchar(255) DEFAULT NULL," +
            "`orderStartTime` datetime DEFAULT NULL," +
            "`orderStartKm` decimal(11,2) DEFAULT NULL," +
            "`orderStartTimeCounter` varchar(20) DEFAULT NULL," +
            "`orderLoadingTime` datetime DEFAULT NULL," +
            "`orderLoadingKm` decimal(11,2) DEFAULT NULL," +
            "`orderLoadingTimeCounter` varchar(20) DEFAULT NULL," +
            "`orderEndTime` datetime DEFAULT NULL," +
            "`orderEndKm` decimal(11,2) DEFAULT NULL," +
            "`orderEndTimeCounter` varchar(20) DEFAULT NULL," +
            "`orderScreenKm` decimal(11,2) DEFAULT NULL," +
            "`orderStatus` varchar(20) DEFAULT NULL," +
            "`orderProductName` varchar(255) DEFAULT NULL," +
            "`orderTakingArea` varchar(255) DEFAULT NULL," +
            "`orderReceipt` varchar(255) DEFAULT NULL," +
            "`orderTrailer` varchar(45) DEFAULT NULL," +
            "`orderScaleDate` date DEFAULT NULL," +
            "`orderPrice` decimal(11,2) DEFAULT NULL," +
            "`orderPriceAmount` int(11) DEFAULT NULL," +
            "`orderUnitPrice` varchar(20) DEFAULT NULL," +
            "`orderDiscount` float DEFAULT NULL," +
            "PRIMARY KEY (`orderId`));";

    /**
     * This column and the next one are appended after rowGoods; V15's positional copy depends on
     * them being the last two columns of orderRow.
     */
    static final String V2_WESTERN_ORDER_ROW = "ALTER TABLE orderRow ADD COLUMN orderCar VARCHAR(45) DEFAULT ''";

    static final String V2_WESTERN_ORDER_ROW2 = "ALTER TABLE orderRow ADD COLUMN orderClosed INTEGER DEFAULT '0'";

    static final String V3_ORDER_PRODUCTS_DROP = "DROP TABLE orderProducts;";

    /**
     * orderRowId is now NOT NULL and part of the key, so one orderId can have several product
     * rows, each with a different orderRowId. V10, V18 and V19 later add more columns.
     */
    static final String V3_ORDER_PRODUCTS = "CREATE TABLE `orderProducts` (" +
            "`orderKey` varchar(255) NOT NULL," +
            "`orderId` int(11) DEFAULT NULL," +
            "`orderRowId` int(11) NOT NULL," +
            "`orderType` varchar(10) DEFAULT NULL," +
            "`orderDrivingProduct` tinyint(1) DEFAULT NULL," +
            "`orderProduct` int(11) DEFAULT NULL," +
            "`orderUnit` varchar(10) DEFAULT NULL," +
            "`orderAmount` decimal(11,2) DEFAULT NULL," +
            "`orderDeliveryAmount` decimal(11,2) DEFAULT NULL," +
            "`orderPileId` varchar(255) DEFAULT NULL," +
            "`orderStartTime` datetime DEFAULT NULL," +
            "`orderStartKm` decimal(11,2) DEFAULT NULL," +
            "`orderStartTimeCounter` varchar(20) DEFAULT NULL," +
            "`orderLoadingTime` datetime DEFAULT NULL," +
            "`orderLoadingKm` decimal(11,2) DEFAULT NULL," +
            "`orderLoadingTimeCounter` varchar(20) DEFAULT NULL," +
            "`orderEndTime` datetime DEFAULT NULL," +
            "`orderEndKm` decimal(11,2) DEFAULT NULL," +
            "`orderEndTimeCounter` varchar(20) DEFAULT NULL," +
            "`orderScreenKm` decimal(11,2) DEFAULT NULL," +
            "`orderStatus` varchar(20) DEFAULT NULL," +
            "`orderProductName` varchar(255) DEFAULT NULL," +
            "`orderTakingArea` varchar(255) DEFAULT NULL," +
            "`orderReceipt` varchar(255) DEFAULT NULL," +
            "`orderTrailer` varchar(45) DEFAULT NULL," +
            "`orderScaleDate` date DEFAULT NULL," +
            "`orderPrice` decimal(11,2) DEFAULT NULL," +
            "`orderPriceAmount` int(11) DEFAULT NULL," +
            "`orderUnitPrice` varchar(20) DEFAULT NULL," +
            "`orderDiscount` float DEFAULT NULL," +
            "PRIMARY KEY (`orderId`,`orderRowId`));";

    /**
     * These six ALTERs each append one column; all have defaults, so existing travel rows get 0 or
     * an empty string.
     */
    static final String V3_SAVED_TRAVELS = "ALTER TABLE kpn_saved_travels ADD COLUMN product_front INT DEFAULT 0";
    static final String V3_SAVED_TRAVELS2 = "ALTER TABLE kpn_saved_travels ADD COLUMN product_rear INT DEFAULT 0";
    static final String V3_SAVED_TRAVELS3 = "ALTER TABLE kpn_saved_travels ADD COLUMN product_name_front VARCHAR(255) DEFAULT ''";
    static final String V3_SAVED_TRAVELS4 = "ALTER TABLE kpn_saved_travels ADD COLUMN product_name_rear VARCHAR(255) DEFAULT ''";
    static final String V3_SAVED_TRAVELS5 = "ALTER TABLE kpn_saved_travels ADD COLUMN product_monttu_id VARCHAR(255) DEFAULT ''";
    static final String V3_SAVED_TRAVELS6 = "ALTER TABLE kpn_saved_travels ADD COLUMN product_monttu_name VARCHAR(255) DEFAULT ''";


    // STATUS CAR
    static final String V4_CAR_STATUS = "CREATE TABLE `vehicle_status` (" +
            "`car_registration` varchar(255) NOT NULL," +
            "`status` int(1) DEFAULT 1," +
            "`previous_status` int(1) DEFAULT 0," +
            "`startDate` datetime DEFAULT NULL," +
            "`endDate` datetime DEFAULT NULL," +
            "`timeStamp` datetime DEFAULT NULL," +
            "`comment` varchar(255) DEFAULT NULL," +
            "PRIMARY KEY (`car_registration`));";

    // Montut to hidden
    static final String V5_MONTUT = "ALTER TABLE montut ADD COLUMN disabled TINYINT(1) DEFAULT 0";


    // COMMENT to SAVED CARGOBOOK
    static final String V6_TRAVELS = "ALTER TABLE kpn_saved_travels ADD COLUMN comment TEXT DEFAULT ''";


    /**
     * Maps a product_id to an integer product_type; one row per product.
     */
    static final String V7_WASTE_PRODUCTS = "CREATE TABLE waste_products (" +
            "product_id VARCHAR(255) NOT NULL," +
            "product_type INT(10)," +
            "PRIMARY KEY (product_id));";

    /**
     * latitude and longitude are NOT NULL with no default, so every insert must supply
     * coordinates; V20 adds business_identifier.
     */
    static final String V8_WASTE_STATIONS = "CREATE TABLE waste_stations (" +
            "id INT(11) NOT NULL," +
            "name VARCHAR(255) DEFAULT ''," +
            "street VARCHAR(50) DEFAULT ''," +
            "postal_code VARCHAR(10) DEFAULT ''," +
            "city VARCHAR(50) DEFAULT ''," +
            "phone VARCHAR(20) DEFAULT ''," +
            "contact_person VARCHAR(50) DEFAULT ''," +
            "latitude DECIMAL(10,6) NOT NULL," +
            "longitude DECIMAL(10,6) NOT NULL," +
            "PRIMARY KEY (id));";

    /**
     * Every column is NOT NULL; V20 adds five more columns, and the three NOT NULL ones get a
     * default of 0 because SQLite rejects adding a NOT NULL column without a default.
     */
    static final String V9_WASTE_PRODUCT_TYPES = "CREATE TABLE waste_product_types (" +
            "type_id INT(10) NOT NULL," +
            "type_name VARCHAR(255) NOT NULL," +
            "type_ewc VARCHAR(20) NOT NULL," +
            "type_vaihtolava TINYINT(1) NOT NULL," +
            "PRIMARY KEY (type_id));";

    /**
     * list_id is text and is referenced by order_lists_orders.list_id.
     */
    static final String V9_ORDER_LISTS = "CREATE TABLE order_lists (" +
            "list_id VARCHAR(30) NOT NULL," +
            "list_name VARCHAR(255) NOT NULL," +
            "list_car_id INT(10) NOT NULL," +
            "list_date DATE NOT NULL," +
            "list_finished TINYINT(1) NOT NULL," +
            "PRIMARY KEY (list_id));";

    /**
     * The key is order_id alone, so a given order can appear in only one list, at the position
     * given by order_in_list.
     */
    static final String V9_ORDER_LISTS_ORDERS = "CREATE TABLE order_lists_orders (" +
            "list_id VARCHAR(30) NOT NULL," +
            "order_id INT(10) NOT NULL," +
            "order_in_list INT(10) NOT NULL," +
            "PRIMARY KEY (order_id));";


    // v10
    static final String V10_ORDER_PRODUCTS = "ALTER TABLE orderProducts ADD COLUMN driver_input_km_range VARCHAR(255) DEFAULT NULL";

    // v11
    static final String V11_TRAVELS = "ALTER TABLE kpn_saved_travels ADD COLUMN driver_input_km VARCHAR(255) DEFAULT NULL";

    // v12
    static final String V12_COMPANIES = "ALTER TABLE rape_companies ADD COLUMN companies_key VARCHAR(255) DEFAULT ''";

    // v13
    static final String V13_MONTUT = "ALTER TABLE montut ADD COLUMN areaId INT(11) DEFAULT NULL";

    // v14
    static final String V14_WORKSITES_DROP = "DROP TABLE worksites";

    /**
     * Same columns as the version 1 table, but TyomaaNumero and TyomaaNumero2 are now
     * VARCHAR(255).
     */
    static final String V14_WORKSITES = "CREATE TABLE worksites (" +
            "TyomaaNumero VARCHAR(255) NOT NULL," +
            "TyomaaNimi VARCHAR(255)," +
            "AsiakasNro INTEGER," +
            "ToimitusOs1 VARCHAR(255)," +
            "ToimitusOs2 VARCHAR(255)," +
            "TyomaaLat REAL," +
            "TyomaaLon REAL," +
            "TyomaaNumero2 VARCHAR(255)," +
            "PRIMARY KEY (TyomaaNumero));";

    // v15
    static final String V15_WESTERN_ORDER_ROW_TEMP =
            "CREATE TABLE `orderRowTemp` (" +
            "  `rowOrderKey` varchar(255) NOT NULL," +
            "  `rowOrderId` int(11) DEFAULT NULL," +
            "  `rowCustomer` int(11) DEFAULT NULL," +
            "  `rowCustomerName` varchar(255) DEFAULT NULL," +
            "  `rowOrderer` varchar(255) DEFAULT NULL," +
            "  `rowPhoneNumber` varchar(50) DEFAULT NULL," +
            "  `rowBillingAddress` varchar(255) DEFAULT NULL," +
            "  `rowBillingAddress2` varchar(255) DEFAULT NULL," +
            "  `rowStatus` varchar(20) DEFAULT NULL," +
            "  `rowDeliveryTime` datetime DEFAULT NULL," +
            "  `rowWorksiteId` varchar(255) DEFAULT NULL," +
            "  `rowWorksiteName` varchar(255) DEFAULT NULL," +
            "  `rowDeliveryAddress` varchar(255) DEFAULT NULL," +
            "  `rowDeliveryAddress2` varchar(255) DEFAULT NULL," +
            "  `rowDeliveryLat` float DEFAULT NULL," +
            "  `rowDeliveryLon` float DEFAULT NULL," +
            "  `rowReferenceNumber` varchar(255) DEFAULT NULL," +
            "  `rowDriverNumber` varchar(255) DEFAULT NULL," +
            "  `rowHourRounding` decimal(11,2) DEFAULT NULL," +
            "  `rowCustomerEdit` varchar(255) DEFAULT NULL," +
            "  `rowInfoEdit` varchar(255) DEFAULT NULL," +
            "  `rowInfo` varchar(255) DEFAULT NULL," +
            "  `rowNote` varchar(255) DEFAULT NULL," +
            "  `rowPickUpAddress` varchar(255) DEFAULT NULL," +
            "  `rowGoods` varchar(255) DEFAULT NULL," +
            "  orderCar VARCHAR(45) DEFAULT ''," +
            "  orderClosed INTEGER DEFAULT '0'," +
            "  PRIMARY KEY (`rowOrderId`));";

    /**
     * A positional copy: it works only because orderRowTemp lists the same 27 columns in the same
     * order as orderRow. For example, orderRow's 26th column, orderCar, lands in the temp table's
     * 26th column, also orderCar.
     */
    static final String V15_ORDERROW_COPY_TO_TEMP = "INSERT INTO orderRowTemp SELECT * FROM orderRow";

    /**
     * The old table must be gone before the new orderRow with the same name can be created.
     */
    static final String V15_ORDER_ROW_DROP = "DROP TABLE orderRow";

    /**
     * Same 27 columns in the same order as orderRowTemp, so the copy back also lines up by
     * position.
     */
    static final String V15_WESTERN_ORDER_ROW_WORKSITE_FIX =
            "CREATE TABLE `orderRow` (" +
            "  `rowOrderKey` varchar(255) NOT NULL," +
            "  `rowOrderId` int(11) DEFAULT NULL," +
            "  `rowCustomer` int(11) DEFAULT NULL," +
            "  `rowCustomerName` varchar(255) DEFAULT NULL," +
            "  `rowOrderer` varchar(255) DEFAULT NULL," +
            "  `rowPhoneNumber` varchar(50) DEFAULT NULL," +
            "  `rowBillingAddress` varchar(255) DEFAULT NULL," +
            "  `rowBillingAddress2` varchar(255) DEFAULT NULL," +
            "  `rowStatus` varchar(20) DEFAULT NULL," +
            "  `rowDeliveryTime` datetime DEFAULT NULL," +
            "  `rowWorksiteId` varchar(255) DEFAULT NULL," +
            "  `rowWorksiteName` varchar(255) DEFAULT NULL," +
            "  `rowDeliveryAddress` varchar(255) DEFAULT NULL," +
            "  `rowDeliveryAddress2` varchar(255) DEFAULT NULL," +
            "  `rowDeliveryLat` float DEFAULT NULL," +
            "  `rowDeliveryLon` float DEFAULT NULL," +
            "  `rowReferenceNumber` varchar(255) DEFAULT NULL," +
            "  `rowDriverNumber` varchar(255) DEFAULT NULL," +
            "  `rowHourRounding` decimal(11,2) DEFAULT NULL," +
            "  `rowCustomerEdit` varchar(255) DEFAULT NULL," +
            "  `rowInfoEdit` varchar(255) DEFAULT NULL," +
            "  `rowInfo` varchar(255) DEFAULT NULL," +
            "  `rowNote` varchar(255) DEFAULT NULL," +
            "  `rowPickUpAddress` varchar(255) DEFAULT NULL," +
            "  `rowGoods` varchar(255) DEFAULT NULL," +
            "  orderCar VARCHAR(45) DEFAULT ''," +
            "  orderClosed INTEGER DEFAULT '0'," +
            "  PRIMARY KEY (`rowOrderId`));";

    /**
     * Brings every saved row back into the rebuilt table; values that were stored as integers in
     * rowWorksiteId are now held in a varchar column.
     */
    static final String V15_ORDERROW_COPY_FROM_TEMP = "INSERT INTO orderRow SELECT * FROM orderRowTemp";

    /**
     * Dropped last, after the copy back, so the saved rows exist somewhere at every step.
     */
    static final String V15_ORDERROW_TEMP_DROP = "DROP TABLE orderRowTemp";

    // v16

    static final String V16_PRODUCTS = "ALTER TABLE products ADD COLUMN product_type INT(11) DEFAULT NULL";

    /**
     * Product groups keyed by id; products join to them through rape_product_group_link.
     */
    static final String V16_PRODUCT_GROUPS = "CREATE TABLE rape_product_group (" +
            "id INT(11) NOT NULL," +
            "name VARCHAR(255) DEFAULT ''," +
            "PRIMARY KEY(id));";

    /**
     * No primary key, so the same product and group pair can be stored more than once.
     */
    static final String V16_PRODUCT_GROUP_LINKS = "CREATE TABLE rape_product_group_link (" +
            "product_number VARCHAR(255) NOT NULL," +
            "group_id INT(11) NOT NULL);";

    // V17
    static final String V17_MONTTU_ALUE_LINK = "CREATE TABLE monttu_alue_link (" +
            "monttu_alue_id int(11) NOT NULL," +
            "monttu_kasatunnus varchar(255) NOT NULL, " +
            "PRIMARY KEY (`monttu_alue_id`,`monttu_kasatunnus`));";

    /**
     * V18 and V19 append text columns with defaults, so existing orderProducts rows get an empty
     * string.
     */
    static final String V18_ORDER_PRODUCTS = "ALTER TABLE orderProducts ADD COLUMN order_product_info VARCHAR(255) DEFAULT ''";

    static final String V19_ORDER_PRODUCTS = "ALTER TABLE orderProducts ADD COLUMN a_price_driver VARCHAR(255) DEFAULT ''";

    /**
     * Code list entries keyed by type_id; active is NOT NULL, so every insert must set it.
     */
    static final String V20_WASTE_PRODUCT_CODELISTS =
            "CREATE TABLE `waste_product_types_codelists` (" +
            "type_id int(10) NOT NULL," +
            "type_name varchar(255)," +
            "type_code varchar(20)," +
            "active tinyint(1) NOT NULL," +
            "codelist varchar(50)," +
            "PRIMARY KEY (type_id))";

    /**
     * The key on both columns allows each hp_code only once for each waste product type.
     */
    static final String V20_WASTE_PRODUCT_TYPES_HP_CODES =
            "CREATE TABLE waste_product_types_hp_codes (" +
            "waste_product_type_id int(10) NOT NULL, " +
            "hp_code int(10) NOT NULL," +
            "PRIMARY KEY (waste_product_type_id, hp_code))";

    /**
     * NOT NULL columns added by ALTER TABLE need a non-null default in SQLite, which is why
     * type_hazardous, type_rd_code and type_origin carry DEFAULT 0.
     */
    static final String V20_WASTE_PRODUCT_TYPES = "ALTER TABLE waste_product_types ADD COLUMN type_hazardous TINYINT(1) NOT NULL DEFAULT 0";

    static final String V20_WASTE_PRODUCT_TYPES2 = "ALTER TABLE waste_product_types ADD COLUMN type_rd_code INT(10) NOT NULL DEFAULT 0";

    static final String V20_WASTE_PRODUCT_TYPES3 = "ALTER TABLE waste_product_types ADD COLUMN type_origin INT(10) NOT NULL DEFAULT 0";

    static final String V20_WASTE_PRODUCT_TYPES4 = "ALTER TABLE waste_product_types ADD COLUMN type_packaging INT(10) DEFAULT NULL";

    static final String V20_WASTE_PRODUCT_TYPES5 = "ALTER TABLE waste_product_types ADD COLUMN type_physical_state INT(10) DEFAULT NULL";

    static final String V20_COMPANIES = "ALTER TABLE rape_companies ADD COLUMN companies_business_identifier VARCHAR(255) DEFAULT ''";

    static final String V20_WASTE_STATIONS = "ALTER TABLE waste_stations ADD COLUMN business_identifier VARCHAR(255) DEFAULT ''";

    static final String V20_CUSTOMERS = "ALTER TABLE customers ADD COLUMN customers_business_id VARCHAR(255) DEFAULT ''";

    /**
     * Keyed by alueId; alueProjektinumero is NOT NULL with no default, so every insert must supply
     * it.
     */
    static final String V21_LOADING_AREAS =
            "CREATE TABLE `monttu_alueet` (" +
            "`alueId` int(11) NOT NULL," +
            "`alueNimi` varchar(255) DEFAULT ''," +
            "`aluePaikkakunta` varchar(255) DEFAULT ''," +
            "`alueExtraInfo` varchar(255) DEFAULT ''," +
            "`alueProjektinumero` varchar(255) NOT NULL," +
            "`alueLatitude` decimal(9,6) DEFAULT 0," +
            "`alueLongitude` decimal(9,6) DEFAULT 0," +
            "PRIMARY KEY (`alueId`))";

    static final String V22_CUSTOMERS = "ALTER TABLE customers ADD COLUMN customers_phone VARCHAR(255) DEFAULT ''";

    /**
     * The KPN forms' own tables: KPNSaveCargobookActivity, KPNPreFillActivity, Order and CargoBookManager
     * look ids up in them, and KPNPreFillActivity's REPLACE statements fill every column by position.
     */
    static final String V23_KPN_OMAT_ASIAKKAAT = "CREATE TABLE kpn_omatAsiakkaat (id INTEGER PRIMARY KEY, nimi VARCHAR(255), " +
            "osoite VARCHAR(255), postinumero VARCHAR(255), toimipaikka VARCHAR(255), puhelin VARCHAR(255), tila VARCHAR(255))";
    /**
     * Nineteen columns, all text except the integer id; coordinates, dates and asiakas_id are
     * stored as VARCHAR, and the column order is part of the positional REPLACE contract.
     */
    static final String V23_KPN_TYONUMEROT = "CREATE TABLE kpn_tyonumerot (id INTEGER PRIMARY KEY, piirinumero VARCHAR(255), " +
            "tuotantokausi VARCHAR(255), tyonumero VARCHAR(255), nimi VARCHAR(255), osoite VARCHAR(255), postinumero VARCHAR(255), " +
            "toimipaikka VARCHAR(255), puhelin VARCHAR(255), yhteyshenkilo VARCHAR(255), tyonjohtaja VARCHAR(255), " +
            "hinnastosektori VARCHAR(255), lisatieto VARCHAR(255), latitude VARCHAR(255), longitude VARCHAR(255), tila VARCHAR(255), " +
            "alkupvm VARCHAR(255), loppupvm VARCHAR(255), asiakas_id VARCHAR(255))";
    /**
     * Three columns: an integer id, nimi and tila.
     */
    static final String V23_KPN_OMAT_TUOTTEET = "CREATE TABLE kpn_omatTuotteet (id INTEGER PRIMARY KEY, nimi VARCHAR(255), tila VARCHAR(255))";
    /**
     * Links a tyonumero_id to a product_id with a price in hinta, all stored as text.
     */
    static final String V23_KPN_PRODUCT_TPRICE = "CREATE TABLE kpn_product_tprice (id INTEGER PRIMARY KEY, tyonumero_id VARCHAR(255), " +
            "product_id VARCHAR(255), tila VARCHAR(255), hinta VARCHAR(255))";
    /**
     * Keyed by the text monttu_id, with one name per id.
     */
    static final String V23_WESTERN_MONTUT = "CREATE TABLE western_montut (monttu_id VARCHAR(255) PRIMARY KEY, monttu_nimi VARCHAR(255))";

}
