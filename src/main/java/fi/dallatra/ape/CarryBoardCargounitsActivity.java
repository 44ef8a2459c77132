/*
 * Lets the user pick cargo unit types from a bundled JSON resource, type an ID for each picked
 * unit, and return the units as a Kone array in the result intent. Units passed in the incoming
 * extra are listed first. OK requires every ID to be non-blank, saves the units as strings in the
 * "BCU" preferences, and returns them. "Load previous" can then re-add the saved units on a later
 * visit. Rows are edited in place: each row's EditText carries its Kone as tag, and a text watcher
 * writes the typed text into that Kone's ID, so the array returned on OK holds the edited objects.
 */
package fi.dallatra.ape;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import fi.dallatra.ape.pricecalc.Kone;
import fi.dallatra.ape.util.ApeUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity to show and choose list of cargo unit types,
 * and their individual IDs.
 *
 */
public class CarryBoardCargounitsActivity extends AppCompatActivity {
    /**
     * The input and result keys are the same string, so a caller can pass a returned array back in
     * as the next input unchanged.
     */
    public static final String EXTRA_CARGOUNITS_ARRAY_IN = "BCU.Units";
    public static final String RESULT_CARGOUNITS_ARRAY = "BCU.Units";

    private ListView lvTypes, lvBoardedUnits;
    private BoardedListAdapter boardedListAdapter;
    private JSONArray jsonTypes;
    private SharedPreferences prefs;
    private Logger log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carry_board_cargounits);
        ApeUtil.onActivityCreateSetTheme(this);
        log = Logger.getLogger("CarryBoardCargounits");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lvTypes = (ListView) findViewById(R.id.carry_boardunits_typeslist);
        lvBoardedUnits = (ListView) findViewById(R.id.carry_boardunits_addedlist);
        // Stays empty if the resource cannot be loaded, which leaves the types list with nothing
        // to click.
        String[] adapterlist = new String[0];

        // load kones list from resource, each json object has "id" field and perhaps more
        try {
            // Each JSON object's "id" string becomes both the list label and the Type of a newly
            // added Kone. A load or parse error is only logged.
            InputStream is = getResources().openRawResource(R.raw.cargounits);
            String json = ApeUtil.streamReadToEnd(is);
            jsonTypes = new JSONArray(json);
            is.close();
            log.debug(jsonTypes.length() + " cargounits to choose from.");

            adapterlist = new String[jsonTypes.length()];
            for (int i = 0; i < jsonTypes.length(); ++i) {
                adapterlist[i] = jsonTypes.getJSONObject(i).getString("id");
            } // for
        } catch (Exception e) {
            log.error("Error loading cargounits list resource", e);
        } // catch

        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, adapterlist);
        lvTypes.setAdapter(adapter);
        lvTypes.setOnItemClickListener(new TypesSelectClickListener());

        // The array extra arrives as Object[], copy it into a Kone[]
        try {
            // A missing extra gives null and a wrongly typed element makes copyOf throw. Both
            // cases land in the catch, which starts with an empty list. Arrays.copyOf with
            // Kone[].class builds a real Kone[] that toArray and the adapter can use.
            Object[] ocx = (Object[]) getIntent().getSerializableExtra(EXTRA_CARGOUNITS_ARRAY_IN);
            Kone[] cx = Arrays.copyOf(ocx, ocx.length, Kone[].class);
            boardedListAdapter = new BoardedListAdapter(cx);
            lvBoardedUnits.setAdapter(boardedListAdapter);
            log.info("Valmiiksi kyydissä olevat koneet: " + cx.length);
            for (int i = 0; i < cx.length; ++i)
                log.debug(cx[i]);
            // When units are already aboard, the load-previous button is disabled, so the saved
            // units cannot be added on top of them.
            if (cx.length > 0)
                findViewById(R.id.carry_boardunits_loadprevious).setEnabled(false);
        } catch (Exception e) {
            log.error("EXTRA_CARGOUNITS_ARRAY_IN array extra cannot be parsed", e);
            boardedListAdapter = new BoardedListAdapter(new Kone[]{});
            lvBoardedUnits.setAdapter(boardedListAdapter);
        }
        // Mode 0 is MODE_PRIVATE. onOKClicked and onLoadPreviousClicked depend on this field.
        prefs = getSharedPreferences("BCU", 0);
    } // onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_carry_boardunits, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow acts exactly like the cancel button: no result data and RESULT_CANCELED.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onCancelClicked(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Collects IDs from rows and put the resulting array to result intent.
     */
    public void onOKClicked(View v) {
        // These are the same Kone objects the row watchers have been editing, so they already
        // carry the typed IDs.
        Kone[] kones = boardedListAdapter.toArray();
        Set<String> idSet = new HashSet<>();
        for (int i = 0; i < kones.length; ++i) {
            // One blank or whitespace-only ID stops everything with a toast. Nothing is saved or
            // returned, and the activity stays open.
            if (kones[i].ID.trim().length() == 0) {
                Toast.makeText(getApplicationContext(), R.string.carry_board_cargounits_fill_error, Toast.LENGTH_SHORT).show();
                return;
            } else {
                Log.d("KA", i + ") " + kones[i].ID + " " + kones[i].Type);
                // onLoadPreviousClicked splits each stored string at its first space into the ID and
                // the type (which may hold spaces), so this string must keep that layout.
                // The Set keeps duplicate strings only once.
                idSet.add(kones[i].toString());
            }
        }
        // remember these ids for next time
        SharedPreferences.Editor editor = prefs.edit();
        // The new set replaces the whole stored memory. commit writes synchronously before the
        // result is sent.
        editor.putStringSet("PreviousCargoUnitMemory", idSet);
        log.debug("Number of entries stored to previousCargoUnits memory: " + idSet.size());
        editor.commit();

        Intent result = new Intent();
        // The receiver reads this array back as Object[], as onCreate does with its input extra.
        result.putExtra(RESULT_CARGOUNITS_ARRAY, kones);
        setResult(RESULT_OK, result);
        finish();
    } // onOKClicked

    public void onLoadPreviousClicked(View v) {
        // With nothing stored, the default empty set adds nothing. The set's iteration order is
        // not defined, so restored rows can appear in any order. Each press adds all stored units
        // again, so pressing twice gives duplicate rows.
        Set<String> entrySet = prefs.getStringSet("PreviousCargoUnitMemory", new HashSet<String>());
        for (String row : entrySet) {
            // A limit of 2 splits only at the first space. For example, "A12 Big crane" gives ID
            // "A12" and type "Big crane".
            String[] parts = row.split(" ", 2);
            Kone k = new Kone(parts[0], parts[1]);
            boardedListAdapter.addKone(k);
        } // for
    } // onLoadPreviousClicked

    /* ------------------------------------------------------------------------------ */

    private class BoardedListAdapter extends BaseAdapter {
        /**
         * Holds references to the Kone objects, not copies. The text watchers change these objects
         * directly.
         */
        private ArrayList<Kone> list;

        public BoardedListAdapter(Kone[] kones) {
            list = new ArrayList<Kone>();
            for (int i = 0; i < kones.length; ++i)
                list.add(kones[i]);
        } // ctor

        public void addKone(Kone kone) {
            list.add(kone);
            notifyDataSetChanged();
        }

        /**
         * The position comes from the row's click listener. notifyDataSetChanged re-runs getView,
         * which rebinds every delete listener to its current position after the shift.
         */
        public void removeKone(int itemIx) {
            list.remove(itemIx);
            notifyDataSetChanged();
        }

        /**
         * An array sized to the list is filled in place and returned in list order.
         */
        public Kone[] toArray() {
            Kone[] kones = new Kone[list.size()];
            return list.toArray(kones);
        }

        @Override
        public int getCount() {
            return list.size();
        } // getCount

        @Override
        public Object getItem(int itemIx) {
            return list.get(itemIx);
        } // getItem

        @Override
        public long getItemId(int i) {
            // The row position serves as the ID. No stable IDs are kept across removals.
            return i;
        }

        @Override
        public View getView(final int position, View reuseView, ViewGroup parentView) {
            // A text watcher is added only when a view is first inflated. Recycled views keep
            // their watcher, and it follows whatever Kone the tag points to.
            if (reuseView == null) {
                // If it's not recycled, inflate it from xml
                reuseView = getLayoutInflater().inflate(R.layout.cargounit_row, null);
                EditText etId = (EditText) reuseView.findViewById(R.id.cargounit_row_id);
                etId.setTag(list.get(position));
                etId.addTextChangedListener(new KoneIdTextWatcher(etId));

            } // if

            EditText etId = (EditText) reuseView.findViewById(R.id.cargounit_row_id);
            // The tag must be repointed before setText. setText fires the watcher, so the current
            // Kone's own ID is written back into itself and not into the Kone this recycled row
            // showed before.
            etId.setTag(list.get(position));
            etId.setText(list.get(position).ID);

            TextView tvType = (TextView) reuseView.findViewById(R.id.cargounit_row_text);
            tvType.setText(list.get(position).Type);

            ImageButton ibRemove = (ImageButton) reuseView.findViewById(R.id.cargounit_delete);
            // Units flagged AddedAlready cannot be removed here. INVISIBLE hides the button but
            // keeps its space, so rows stay aligned.
            if (list.get(position).AddedAlready) {
                ibRemove.setVisibility(View.INVISIBLE);
            } else {
                ibRemove.setVisibility(View.VISIBLE);
                ibRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("CBC", "Remove at: " + position);
                        BoardedListAdapter.this.removeKone(position);
                        Log.d("CBC", "Remaining koneet: " + BoardedListAdapter.this.getCount());
                    } // onClick
                });
            }
            return reuseView;
        } // getView
    } // class BoardedListAdapter

    private class TypesSelectClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                log.debug("Add: " + jsonTypes.getJSONObject(i));
                // Position i indexes jsonTypes directly because the types list was built from it
                // in the same order. The new unit starts with an empty ID, which OK rejects until
                // the user fills it in.
                Kone uusi = new Kone("", jsonTypes.getJSONObject(i).getString("id"));
                boardedListAdapter.addKone(uusi);
            } catch (JSONException e) {
                e.printStackTrace();
            } // catch
        } // onItemClick
    } // class TypesSelectClickListener


    private class KoneIdTextWatcher implements TextWatcher {
        private EditText et;

        public KoneIdTextWatcher(EditText editText) {
            et = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The tag is set to kone instance itself
            Kone k = (Kone) et.getTag();
            k.ID = editable.toString();
            Log.d("TC", "text: " + editable.toString() + " for: " + k.Type);
        }
    } // class KoneIDTextWatcher

} // class CarryBoardCargounitsActivity
