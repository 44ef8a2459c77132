package fi.dallatra.ape.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.Log;

import fi.dallatra.ape.AppGlobals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.log4j.Logger;

/**
 * Imports semicolon-delimited blocks: "BEG_CSV_TABLE:<table>", then a column-name line, then data
 * rows until "END_CSV_TABLE:" or EOF.
 */
public class Csv2Sql
{
    final String DELIMITER = ";";

	private Logger log;

	private int linesRead;
	private boolean haveErrors;
    private int totalRowsInserted;
    private int affectedRows;
    private SQLiteDatabase database = null;

    private Context context;

    public int getTotalRowsInserted()
    {
        return totalRowsInserted;
    }

	/**
	 * Lines outside blocks are ignored. Counters reset on each call. Errors inside a block are
	 * logged, not thrown.
	 */
	public void insertCsv(final Reader reader, final SQLiteDatabase db, Context context) throws IOException
    {
		this.log = Logger.getLogger("Csv2Sql");
        this.context = context.getApplicationContext();
		BufferedReader BR = new BufferedReader(reader);
		String S;
		linesRead = 0;
		haveErrors = false;
        totalRowsInserted = 0;

        database = db;

        while((S = BR.readLine()) != null)
        {
            linesRead++;

            if( S.startsWith("BEG_CSV_TABLE:") )
            {
                // 14 is the length of "BEG_CSV_TABLE:", so the rest of the line is the table name.
                ProcessTableElement(BR, S.substring(14));
            }
		}
	}

	private static String quoteIdentifier(String name)
    {
        // Wraps the name in double quotes and doubles any inner quote, so a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

	private void ProcessTableElement(final BufferedReader BR, String tableName)
    {
		try
        {
			// Names under 3 characters abort the block. Its remaining lines are then skipped by
			// the outer loop until the next begin marker.
			if( (tableName == null) || (tableName.length() < 3))
            {
                throw new Exception("BEG_CSV_TABLE: invalid tableName (line " + linesRead + ")");
            }

            // First line has the column names for REPLACE INTO: fieldName1;fieldName2;...

            String line = BR.readLine();
            linesRead++;

            if( line == null )
            {
                throw new Exception("unexpected EOF (line " + linesRead + ")");
            }

            // Limit -1 keeps trailing empty fields, so "a;b;" gives three columns.
            final String[] fieldNames = line.split(DELIMITER, -1);

            if( fieldNames.length < 1 )
            {
                throw new Exception("table has zero columns (line " + linesRead + ")");
            }

            // Prepare SQL statement
            //      InsertStatement =
            //          REPLACE INTO tableName(fieldName1,fieldname2,...)
            //              VALUES(?,?,...)

            StringBuilder InsertStatement = new StringBuilder("REPLACE INTO ");
            // For columns a;b this builds REPLACE INTO "t"("a","b") VALUES(?,?).
            InsertStatement.append(quoteIdentifier(tableName));
            InsertStatement.append("(");

            InsertStatement.append(quoteIdentifier(fieldNames[0])); //Append first name without comma
            for (int i = 1; i < fieldNames.length; i++)
            {
                InsertStatement.append(',').append(quoteIdentifier(fieldNames[i]));
            }

            InsertStatement.append(")");
            InsertStatement.append(" VALUES(");

            InsertStatement.append("?");
            for (int i = 1; i < fieldNames.length; i++)
            {
                InsertStatement.append(",?");
            }

            InsertStatement.append(')');

            // Start inserting data
            // Start transaction

            database.beginTransaction();
            // A block commits as one transaction. Any exception skips setTransactionSuccessful, so
            // endTransaction rolls back the whole block.
            try
            {
                boolean endFound = false;

                // Read all data lines until the end marker or EOF
                while(!endFound && ((line = BR.readLine())!=null))
                {
                    linesRead++;

                    if( line.startsWith( "END_CSV_TABLE:" ) )
                    {
                        endFound = true;
                        continue;
                    }

                    final String[] LineDataStrings = line.split(DELIMITER,-1);

                    // Rows with the wrong field count are logged and skipped without aborting the
                    // block.
                    if (LineDataStrings.length != fieldNames.length)
                    {
                        haveErrors = true;
                        log.warn("Different number of columns on line " + linesRead + ": " + LineDataStrings.length + "/" + fieldNames.length);
                        log.info("CSV: "+line);
                        continue;
                    }

                    String cargoBookID = "";
                    for (int i = 0 ; i < LineDataStrings.length; i++)
                    {
                        // For this table, the first field is the cargobook id used for the
                        // duplicate check.
                        if (tableName.equals("kpn_saved_cargobooks")) {

                            if (i == 0) {
                                cargoBookID = LineDataStrings[i];
                            }
                        }

                        // Fields containing '&' are decoded as HTML, so "&amp;" becomes "&".
                        if(LineDataStrings[i].contains("&") == true) {
                            LineDataStrings[i] = Html.fromHtml(LineDataStrings[i]).toString();
                        }
                    }

                    // Cargobooks already present are skipped rather than replaced. An empty id
                    // falls through to a plain REPLACE.
                    if(!cargoBookID.isEmpty())
                    {
                        //check if the cargobook is already saved to the database
                        Log.wtf("cargobooktest", "checking cargobook " + cargoBookID);

                        SQLiteDatabase db1 = AppGlobals.Database(context).getDatabase();
                        Cursor cargobooksearch = db1.rawQuery("SELECT * FROM kpn_saved_cargobooks WHERE cargobook_id=?", new String[]{cargoBookID});

                        if(!cargobooksearch.moveToFirst() || (cargobooksearch.getCount() <= 0))
                        {
                            Log.wtf("cargobooktest", "not in db, inserting");
                            database.execSQL(InsertStatement.toString(), LineDataStrings );
                        } else {
                            Log.wtf("cargobooktest", "already in db");
                        }

                        cargobooksearch.close();
                    } else {
                        database.execSQL(InsertStatement.toString(), LineDataStrings );
                    }

                    // Also counts cargobooks skipped as already present.
                    totalRowsInserted++;
				}

                database.setTransactionSuccessful();
			}
            finally
            {
                database.endTransaction();
			}

		}
        catch (Exception e)
        {
            // Failures are logged and flagged, and reading continues with the next block.
            haveErrors = true;
            log.error("ProcessTableElement: "+tableName, e);
		}
	}
}
