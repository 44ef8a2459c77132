/*
 * Gives activities a database handle and helpers that attach SQL-backed pickers to their views.
 * Each bind…ListView method registers a click listener on a TextView. Each click reruns the query,
 * fills an ExListAdapter from the cursor and shows it in a dialog whose search box filters the
 * list as the user types. Choosing a row writes the row id into the TextView's tag and its text
 * into the TextView, closes the dialog, then calls the optional listener. The deprecated spinner
 * helpers put query cursors into PATSCursorAdapter instances, and the rebind variants swap the
 * cursor of an adapter already bound; db must be set, as onCreate does through ensureInit, before
 * any query runs.
 */
package fi.dallatra.ape.db;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.util.PATSCursorAdapter;

import java.util.ArrayList;

public abstract class SQLiteSelectBaseActivity extends BaseActivity {

	private static final String TAG = "SQLiteBaseSelect";
	
	/**
	 * Shared by every helper below; it is obtained once and then reused, so a query issued while
	 * it is still null fails.
	 */
	protected SQLiteDatabase db = null;	
	/**
	 * These three fields always refer to the most recently opened list dialog; the item click
	 * handler reads the adapter and dialog through them rather than through locals.
	 */
	private Dialog _curDlg = null;
	private ListView _curLV = null;
	private ExListAdapter _curAda  = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the superclass setup so that subclasses can query db from their own onCreate.
        ensureInit();
    }
    
    /**
     * Opens the database reference if it is not open yet
     */
    protected void ensureInit() {
		// The null check makes repeated calls cheap, so subclasses may call this again before
		// querying without opening a second reference.
		if (db == null) {
			this.db = AppGlobals.Database(getApplicationContext()).getDatabase();
		}
    }
    
    /**
     * Undoes a selection made through the list dialog, which stores the chosen id in the tag and
     * the chosen text in the view.
     */
    public void clearSelectedListViewItem(TextView tv) {
    	tv.setTag(null);
    	tv.setText("");
    }

    /**
     * Callback for a selection made in the extended list dialog
     */
	public interface ISQLiteSelectionListener {
		public void itemSelected(TextView item, String id, String text);
	}
	
	/**
	 * The query is not run here but on every click, so each opening of the dialog shows current
	 * table contents. The SQL and parameters, however, are fixed at bind time; to change a filter
	 * value such as a customer id, bind the view again. The first result column becomes the stored
	 * id and the second the shown text.
	 */
	public void bindExtendedListView(TextView eliView, String slcSql, String[] slcParam, ISQLiteSelectionListener l, boolean viewid) {
		// Final copies let the anonymous click listener capture the arguments.
		final String _f_slc = slcSql;
		final String[] _f_prm = slcParam;
		final TextView eliView_f_ = eliView;
		final ISQLiteSelectionListener l_f_ = l;
		final boolean viewid_f_ = viewid;
		eliView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				internalShowExtendedListView(eliView_f_, _f_slc, _f_prm, l_f_, viewid_f_);
			}
		});
	}
	
	public void bindCustomerListView(TextView t, ISQLiteSelectionListener l) {
		bindExtendedListView(t,
				"SELECT AsiakasNro, AsiakkaanNimi" +
				" FROM customers" +
				" WHERE AsiakasNro <> '99999999'" +
				"ORDER BY AsiakkaanNimi ASC"
				, null, l, false);
	}

	/**
	 * Grouping by name with NOCASE leaves one row per name regardless of letter case, so names
	 * differing only in case appear once with the id of one of those rows.
	 */
	public void bindCompanyListView(TextView t, ISQLiteSelectionListener l) {
		bindExtendedListView(t,
				"SELECT companies_id, companies_name " +
				"FROM rape_companies " +
				"GROUP BY companies_name COLLATE NOCASE " +
				"ORDER BY companies_name ASC"
				, null, l, false);
	}
	
	/**
	 * Only rows whose TyomaaNumero equals AsiakasNro followed by TyomaaNumero2 are kept; for
	 * example AsiakasNro "100" with TyomaaNumero2 "7" requires TyomaaNumero "1007". No listener is
	 * passed, and with only two columns the displayed id equals the id.
	 */
	public void bindWorksiteListView(TextView t, String customerId) {
		bindExtendedListView(t,
				"SELECT TyomaaNumero, TyomaaNimi FROM worksites" +
				" WHERE AsiakasNro=? AND TyomaaNumero = AsiakasNro || TyomaaNumero2" +
				" ORDER BY TyomaaNimi ASC"
				, new String[] {
					customerId
				}, null, true);
	}
	
	public void bindLaatuListView(TextView t, String kasaTunnus) {
		bindExtendedListView(t,
				"SELECT TuotteenNro2, TuotteenNimi" +
						" FROM products" +
						" WHERE KasaTunnus=?" +
						" ORDER BY TuotteenNimi ASC"
				, new String[] {
				kasaTunnus
		}, null, true);
	}
	/**
	 * Lists products whose number appears in a montut row for the given KasaTunnus2 with
	 * disabled=0; the GROUP BY keeps one row per product number.
	 */
	public void bindLaatuListView(TextView t, String kasaTunnus2, ISQLiteSelectionListener l) {
		bindExtendedListView(t,
				"SELECT p.TuotteenNro2, p.TuotteenNimi" +
						" FROM products p WHERE p.TuotteenNro2 IN (SELECT m.TuotteenNro FROM montut m WHERE m.KasaTunnus2=? AND m.disabled=0) GROUP BY p.TuotteenNro2" +
						" ORDER BY p.TuotteenNimi ASC"
				, new String[] {
				kasaTunnus2
		}, l, true);
	}
	/**
	 * The join condition both filters on the group id and links products to it, so only products
	 * in that group appear, each once.
	 */
	public void bindLaatuListViewByGroup(TextView t, String groupid, ISQLiteSelectionListener l) {
		bindExtendedListView(t,
				"SELECT p.TuotteenNro2, p.TuotteenNimi" +
						" FROM products p JOIN rape_product_group_link rpgl ON rpgl.group_id=? AND p.TuotteenNro2=rpgl.product_number GROUP BY p.TuotteenNro2" +
						" ORDER BY p.TuotteenNimi ASC"
				, new String[] {
				groupid
		}, l, true);
	}

	/**
	 * The LEFT JOIN with the IS NULL test keeps only products that have no row in
	 * rape_product_group_link.
	 */
	public void bindLaatuListViewAll(TextView t, ISQLiteSelectionListener l) {
		bindExtendedListView(t, "SELECT TuotteenNro2, TuotteenNimi" +
						" FROM products LEFT JOIN rape_product_group_link rpgl ON rpgl.product_number=TuotteenNro2" +
                        " WHERE rpgl.product_number IS NULL" +
						" GROUP BY TuotteenNro2" +
						" ORDER BY TuotteenNimi ASC"
				,null,l,true);
	}

	/**
	 * Grouping by KasaTunnus2 gives one entry per value even if several enabled montut rows share
	 * it.
	 */
	public void bindMontutListViewAll(TextView t, ISQLiteSelectionListener l) {
		bindExtendedListView(t, "SELECT KasaTunnus2, KasaNimi FROM montut WHERE disabled=0 GROUP BY KasaTunnus2 ORDER BY KasaNimi ASC", null,l,false);
	}

	public void bindProductTypeView(TextView t, ISQLiteSelectionListener l) {
		bindExtendedListView(t, "SELECT id, name FROM rape_product_group ORDER BY id ASC", null, l,false);
	}

	public void bindMontutListView(TextView t, String tunnus) {
		bindExtendedListView(t, "SELECT KasaTunnus2, KasaNimi FROM montut WHERE TuotteenNro=? AND disabled=0 ORDER BY KasaNimi ASC", new String []{tunnus},null,false);
	}
	
	/**
	 * Shows a searchable list dialog filled from the given query
	 * @param destTextView activity's destination text view for selection data
	 * @param sql SQL
	 * @param prm SQL where parameter string list
	 * @param l listener informed of the selection, may be null
	 * @param viewid whether the id column is shown in the list
	 */
	private void internalShowExtendedListView(TextView destTextView, String sql, String[] prm, ISQLiteSelectionListener l, boolean viewid) {
		// A new dialog and adapter are built on each call, so nothing from an earlier opening is
		// reused.
		Dialog dlg = new Dialog(this);
		_curDlg = dlg;

		dlg.setContentView(R.layout.dialog_extendedlistview);
		

		ApeUtil.setDialogSizeByScreen(getApplicationContext(), dlg, false);
		
		// The adapter runs the query and reads the cursor fully in its constructor, so the rows
		// are loaded before the dialog is shown.
		ExListAdapter slcAdapter = new ExListAdapter(this, sql, prm, db, viewid);
		_curAda = slcAdapter;
		_curLV = (ListView) dlg.findViewById(R.id.eli_listview);
		_curLV.setAdapter(slcAdapter);
		_curLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	Log.d("SQLiteBaseSelect", "itemClick " + position);
		    	// The position indexes the adapter's current, possibly filtered, list, so it maps
		    	// to the row the user actually sees.
		    	destTextView.setTag(_curAda.getSelectItemId(position));
				destTextView.setText(_curAda.getSelectItemText(position));
				
		    	// The text view is updated before dismissing and before the listener runs, so the
		    	// listener can read the new tag and text from the view it receives.
		    	_curDlg.dismiss();
		    	
		    	if (l != null) {
		    		// Informs field selection to the listener.
		    		l.itemSelected(destTextView, _curAda.getSelectItemId(position), _curAda.getSelectItemText(position));
		    	}
		    }
		});
		
		
		
		EditText searchText = (EditText) dlg.findViewById(R.id.eli_searchtext);
		searchText.addTextChangedListener(new TextWatcher() {
			// Every edit refilters the list; an empty search text matches every row and restores
			// the full list.
			public void afterTextChanged(Editable s) {
				((ExListAdapter)_curAda).getFilter().filter(s.toString());
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		dlg.show();

	}
	
	/**
	 * Holds two lists: orig keeps every row loaded from the query, while items is the subset
	 * currently shown and is replaced on each filter result.
	 */
	@SuppressLint("DefaultLocale")
	public class ExListAdapter extends BaseAdapter implements Filterable {

		private static final String TAG = "SQLiteBaseSelectA";

		private Activity activity = null;
		private ArrayList<PairEx> items = new ArrayList<PairEx>();
		private ArrayList<PairEx> orig = new ArrayList<PairEx>();
		private boolean showId = false;

		/**
		 * id is what gets stored on selection, idDisplay is what the key column shows, and text is
		 * the label that filtering matches.
		 */
		class PairEx {
			public PairEx(String id, String idDisplay, String text) {
				this.id = id;
				this.idDisplay = idDisplay;
				this.text = text;
			}
			public PairEx(String id, String text) {
				this.id = id;
				this.idDisplay = id;
				this.text = text;
			}
			public final String id;
			public final String idDisplay;
			public final String text;
		}

		@Override
		public Filter getFilter() {
			// A new Filter is created on each call; it always filters from orig, so narrowing and
			// then widening the search text works without reloading.
			return new Filter() {

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// items is replaced with the list built in performFiltering, and
					// notifyDataSetChanged makes the list view redraw with it.
					items = (ArrayList<PairEx>)results.values;
					notifyDataSetChanged();

				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Android runs performFiltering off the UI thread and publishResults on it.
					FilterResults results = new FilterResults();
					
					ArrayList<PairEx> FilteredArrList = new ArrayList<PairEx>();

					// Case-insensitive substring match on the item text
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i < orig.size(); i++) {
						String data = orig.get(i).text;
						if (data.toLowerCase().contains(constraint.toString())) {
							FilteredArrList.add(orig.get(i));
						}
					}
					// set the Filtered result to return
					results.count = FilteredArrList.size();
					results.values = FilteredArrList;
					return results;
				}
			};
		}

		
		/**
		 * List adapter filled from a query whose first column is the id and second the text;
		 * an optional third column gives the displayed id
		 */
		public ExListAdapter(Activity activity, String sql, String[] prm, SQLiteDatabase db, boolean viewid) {
			// With a two-column query idDisplay equals id, so showId shows the raw id; with a
			// third column it shows that value instead.
			showId = viewid;

			this.activity = activity;
			Cursor cur = db.rawQuery(sql, prm);
			while (cur.moveToNext()) {
				// Three or more columns: column 0 is the id, column 2 the displayed id and column
				// 1 the text, each passed through Html.fromHtml to turn markup and entities into
				// plain text. For example ("12", "A &amp; B", "X-12") gives id "12", text "A & B"
				// and displayed id "X-12". Two-column rows are stored without that conversion.
				if (cur.getColumnCount() > 2) {
					PairEx pe = new PairEx(
						Html.fromHtml(cur.getString(0)).toString(),
						Html.fromHtml(cur.getString(2)).toString(),
						Html.fromHtml(cur.getString(1)).toString()
					);
					items.add(pe);
					orig.add(pe);
				} else {
					PairEx pe = new PairEx(
						cur.getString(0),
						cur.getString(1)
					);
					items.add(pe);
					orig.add(pe);
				}
			}
			// The cursor is closed here because the rows now live in the lists, so the adapter
			// holds no database resources.
			cur.close();
			Log.d(TAG, sql);
			Log.d(TAG, "ListView items total: " + items.size());
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions in the current list, not database ids; use getSelectItemId for the
			// stored id.
			return (long) position;
		}

    	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// reuse views
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				int themeInt = ApeUtil.getTheme();
				if (themeInt == ApeUtil.THEME_DARK) {
					rowView = inflater.inflate(R.layout.spinner_keyvalue_item, null);
				} else {
					rowView = inflater.inflate(R.layout.spinner_keyvalue_item_day, null);
				}
				
			}

			PairEx item = items.get(position);
			// fill data
			TextView txtKey = (TextView) rowView.findViewById(R.id.item_key);
			TextView txtVal = (TextView) rowView.findViewById(R.id.item_val);
			
			// The key view is cleared rather than hidden, so a recycled row never shows a previous
			// row's id.
			if (showId) {
				txtKey.setText(item.idDisplay);
			} else {
				txtKey.setText("");
			}
			txtVal.setText(item.text);

			return rowView;
		}
    	
		/**
		 * Finds the first item whose display id or text contains the search text, ignoring case
		 * @param derivedSearchTxt search text
		 * @return 0 when nothing matches
		 */
		public int seekItemPosition(String derivedSearchTxt) {
			// Both an empty search and no match return 0, as does a match at the first row, so
			// callers cannot tell these apart.
			if (derivedSearchTxt.length() == 0) {
				return 0;
			}
			derivedSearchTxt = derivedSearchTxt.toLowerCase();
			// The search walks items, the filtered list, so the returned position refers to the
			// rows currently shown. Searching "12" against rows with displayed ids "X-5" and
			// "X-12" returns 1.
			for (int i = 0; i < items.size(); i++) {
				PairEx pe = items.get(i);
				if (pe.idDisplay.toLowerCase().contains(derivedSearchTxt)
					|| pe.text.toLowerCase().contains(derivedSearchTxt)) return i;
			}
			return 0;
		}

		/**
		 * Gets the id of the item at the given position
		 * @param position
		 */
		public String getSelectItemId(int position) {
			return items.get(position).id;
		}
		
		public String getSelectItemText(int position) {
			return items.get(position).text;
		}

		public String getSelectItemDisplayId(int position) {
			return items.get(position).idDisplay;
		}
		
	}
	
	/**
	 * The queries in these spinner helpers alias the key column to _id because a CursorAdapter
	 * requires a column with that name.
	 */
	@Deprecated
	protected void bindKoneasemaPiiriSpinner(Spinner spinner, String inNr) {
		// Rows whose tapahtumakoodi is 'D' are left out, and only piirit referenced by some
		// autovaakat row appear, one per piirinumero.
		PATSCursorAdapter a1 = new PATSCursorAdapter(this, 
				db.rawQuery("SELECT piirinumero AS _id,piirinimi FROM piirit p, autovaakat v WHERE v.autovaakapiiri=p.piirinumero AND p.tapahtumakoodi<>'D' GROUP BY p.piirinumero", null)
		);
		spinner.setAdapter(a1);
		spinner.setSelection(a1.getItemPosition(inNr));
	}
	
	@Deprecated
	protected void bindAutovaakaSpinner(Spinner spinner, String piiriNr, String inNr) {
		PATSCursorAdapter a1 = new PATSCursorAdapter(this, 
				db.rawQuery("SELECT autovaakanumero AS _id,autovaakanimi FROM autovaakat WHERE autovaakapiiri=? AND tapahtumakoodi<>'D'", new String[] {
						piiriNr
				})
		);
		spinner.setAdapter(a1);
		spinner.setSelection(a1.getItemPosition(inNr));
	}
	
	@Deprecated
	protected void bindTilaavaPiiriSpinner(Spinner spinner, String inNr) {
		PATSCursorAdapter a1 = new PATSCursorAdapter(this, 
				db.rawQuery("SELECT piirinumero AS _id,piirinimi FROM piirit WHERE tapahtumakoodi<>'D'", null)
		);
		spinner.setAdapter(a1);
		spinner.setSelection(a1.getItemPosition(inNr));
	}
	
	@Deprecated
	protected void bindTyonumeroSpinner(Spinner spinner, String piiriNr, String inNr) {
		// Only rows whose joined tuotantokaudet period contains the current local time are kept; a
		// row with no matching period has NULL bounds, the BETWEEN test is not true, and it is
		// excluded as well.
		PATSCursorAdapter a1 = new PATSCursorAdapter(this, 
				db.rawQuery("SELECT tyonumero AS _id,nimi FROM tyonumerot tn LEFT JOIN tuotantokaudet tk ON tn.tuotantokausi=tk.kausinumero WHERE piirinumero=? AND tn.tapahtumakoodi<>'D' AND DATETIME('now','localtime') BETWEEN kausialku AND kausiloppu", new String[] {
						piiriNr
				})
		);
		spinner.setAdapter(a1);
		spinner.setSelection(a1.getItemPosition(inNr));
	}
	
	@Deprecated
	protected void bindTyonjohtajaSpinner(Spinner spinner, String packetNr, String inNr) {
		// packetNr is matched against tjp.piirinumero.
		PATSCursorAdapter a1 = new PATSCursorAdapter(this, 
				db.rawQuery("SELECT tj.tyonjohtajanumero AS _id,tj.tyonjohtajanimi FROM tyonjohtajat tj,tyonjohtajan_piirit tjp WHERE tj.tyonjohtajanumero=tjp.tyonjohtajanumero AND tjp.piirinumero=? AND tj.tapahtumakoodi<>'D' GROUP BY tj.tyonjohtajanumero", new String[] {
						packetNr
				})
		);
		spinner.setAdapter(a1);
		int idx = a1.getItemPosition(inNr);
		Log.d("TJS", "asetetaan tj spinner selektio: " + idx );
		spinner.setSelection(idx);
	}
	
	@Deprecated
	protected void bindMaterialSpinner(Spinner spinner, String osasto, int materialGrop) {
		// The integer group is converted with String.valueOf because rawQuery takes string
		// arguments. Unlike the other bind helpers this sets no initial selection.
		spinner.setAdapter( new PATSCursorAdapter(this, 
				db.rawQuery("SELECT tunnus AS _id,nimi FROM vaakamateriaalit WHERE materiaaliryhma=? AND tapahtumakoodi <> 'D' AND osasto=? ORDER BY tunnus", new String[] {
						String.valueOf(materialGrop), osasto
				})
		));
		
	}
	
	/**
	 * The rebind helpers cast the spinner's current adapter to CursorAdapter, so the spinner must
	 * already have been bound with one. changeCursor closes the previous cursor.
	 */
	@Deprecated
	protected void rebindAutovaakaSpinner(Spinner spinner, String piiriNr) {
		((CursorAdapter)spinner.getAdapter()).changeCursor(
				db.rawQuery("SELECT autovaakanumero AS _id,autovaakanimi FROM autovaakat WHERE autovaakapiiri=? AND tapahtumakoodi<>'D'", new String[] {
						piiriNr
				}));
	}
	
	@Deprecated
	protected void rebindMaterialSpinner(Spinner spinner, String osasto, int materialGrop) {
		((CursorAdapter)spinner.getAdapter()).changeCursor(
				db.rawQuery("SELECT tunnus AS _id,nimi FROM vaakamateriaalit WHERE materiaaliryhma=? AND tapahtumakoodi <> 'D' AND osasto=? ORDER BY tunnus", new String[] {
						String.valueOf(materialGrop), osasto
				})
		);
	}
	
	@Deprecated
	protected void rebindTyonumeroSpinner(Spinner spinner, String piiriNr) {
		((CursorAdapter)spinner.getAdapter()).changeCursor(
				db.rawQuery("SELECT tyonumero AS _id,nimi FROM tyonumerot tn LEFT JOIN tuotantokaudet tk ON tn.tuotantokausi=tk.kausinumero WHERE piirinumero=? AND tn.tapahtumakoodi<>'D' AND DATETIME('now','localtime') BETWEEN kausialku AND kausiloppu ORDER BY tn.tyonumero", new String[] {
						piiriNr
				})
		);
	}
	
	@Deprecated
	protected void rebindTyonjohtajaSpinner(Spinner spinner, String sUnitNumber) {
		CursorAdapter ca = ((CursorAdapter)spinner.getAdapter());
		// A null unit number lists every tyonjohtajat row not marked 'D' instead of only those
		// linked to a piirinumero.
		if (sUnitNumber != null) {
			ca.changeCursor(
					db.rawQuery("SELECT tj.tyonjohtajanumero AS _id,tj.tyonjohtajanimi FROM tyonjohtajat tj,tyonjohtajan_piirit tjp WHERE tj.tyonjohtajanumero=tjp.tyonjohtajanumero AND tjp.piirinumero=? AND tj.tapahtumakoodi<>'D' GROUP BY tj.tyonjohtajanumero ORDER BY tj.tyonjohtajanimi", new String[] {
						sUnitNumber
			}));
		} else {
			ca.changeCursor(
					db.rawQuery("SELECT tyonjohtajanumero AS _id,tyonjohtajanimi FROM tyonjohtajat WHERE tapahtumakoodi<>'D' ORDER BY tyonjohtajanimi", null
			));
		}
	}

	
	@Override
	protected void hideKeyboard(View view) {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard for the window that holds the given view.
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Deprecated
	protected void attachSearchButton(Spinner spinner, ImageButton imgButton)
	{
		final SQLiteSelectBaseActivity self = this;
		final Spinner txt = spinner;
		imgButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(self);
				
				LayoutInflater inflater = self.getLayoutInflater();
                
                final View formView = inflater.inflate(R.layout.dialog_search, null);
                // Pass null as the parent view because its going in the dialog layout
                builder.setView(formView);
                builder.setTitle(R.string.searchtitle);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Any exception in the search, such as an adapter that is not a
                        // PATSCursorAdapter, is logged and the dialog closes without changing the
                        // selection.
                        try {
                            EditText searchText = (EditText) formView.findViewById(R.id.searchtext1);
                            String tv = searchText.getText().toString();
                            Log.d("search", tv);
                            
                            // The keyboard is hidden through the search field because it belongs
                            // to the dialog's window, where the keyboard was opened.
                            hideKeyboard(searchText);
                            
                            PATSCursorAdapter ca = (PATSCursorAdapter)txt.getAdapter();
                            // The second argument animates the spinner to the found position.
                            txt.setSelection(ca.searchItemPosition(tv), true);

                            
                        } catch (Exception e) {
                            Log.d("search", "unexpected error", e);
                        }
                    }
                });
                
                Dialog dlg = builder.create();
				dlg.show();
				
				
			}
		});
	}
	
}
