/*
 * Screen hosting the mailbox as a ViewPager of tab pages supplied by MailboxTabsPagerAdapter, with
 * menu actions for connection and GPS status, the auto-show toggle, data info, a manual data
 * reload and a chauffeur settings dialog. It shares state with the global Mailbox: the unread
 * count is zeroed when the screen is created and again when it is destroyed, and IsCurrentlyOpen
 * is cleared on close and destroy. Action bar tab selection moves the pager to the matching page.
 */
package fi.dallatra.ape;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.util.MailboxTabsPagerAdapter;

import org.apache.log4j.Logger;

public class MailboxActivity extends BaseActivity implements ActionBar.TabListener {
	private final String TAG = "MailboxActivity";
	private Menu menu = null;
	private MenuItem gps;
	private ExpandableListView listview;
	private Logger log;
	private ViewPager viewPager;
	private MailboxTabsPagerAdapter adapter;
	private String[] tabs = {"Saapuneet", "Viestin lähetys"};
	
	/**
	 * True between onStart and onStop.
	 */
	private boolean active = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with it.
        ApeUtil.onActivityCreateSetTheme(this);

		setContentView(R.layout.activity_mailbox);
		// Globals are initialized before AppGlobals.Mailbox is used on the next lines.
		AppGlobals.initialize(getApplicationContext());
        log = Logger.getLogger(getLocalClassName());
        
        // Opening the mailbox counts as seeing all new messages.
        AppGlobals.Mailbox.setNewMessageCount(0);

        viewPager = (ViewPager) findViewById(R.id.activity_mailbox_viewpager);
        
        adapter = new MailboxTabsPagerAdapter(getSupportFragmentManager());
        
        viewPager.setAdapter(adapter);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The resulting home item is handled in onOptionsItemSelected by finishing the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CLOSE_ALL");
	}
    
	public void onStart() {
		super.onStart();
		active = true;
	}

	public void onStop() {
		super.onStop();
		active = false;
	}

	private void setOnClickListener() {
		listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Log.d(TAG, "onChildClick: " + groupPosition + " id=" + id + " " + v);
				// Returning false leaves the click to the list's default handling; only a log line
				// is added.
				return false;
			}
		});
	}
    
    @Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "MailboxActivity reopened (NewIntent)");
	}	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mailbox, menu);
        // Kept so the auto-show item can be looked up and its check mark flipped later.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        
		if(id == R.id.action_mainactivity_icon_internet) {

			// Both texts include the count of unsent files; only the connected one also names the
			// server address.
			String msg = (AppGlobals.Comm(getApplicationContext()).isConnected())
					? getString(R.string.gprs_connection_ok, AppGlobals.Comm(getApplicationContext()).getConnectedServerAddr(),
							AppGlobals.Comm(getApplicationContext()).getNumberOfUnsentFiles())
					: getString(R.string.gprs_connection_notok, AppGlobals.Comm(getApplicationContext()).getNumberOfUnsentFiles());
		    	
			ApeAndroid.showDialogOk(getString(R.string.gprs_connection), msg, this);		    	
		    return true;
		}
		
		if (id == R.id.action_mailbox_newmessages) {
			MenuItem i = menu.findItem(R.id.action_mailbox_newmessages);
			// The menu check mark is the source of the new value, which is copied into the
			// mailbox's auto-show flag.
			boolean set = !i.isChecked();
			Log.d(TAG, "set autoShowNewMessages: " + set);
			i.setChecked(set);
			AppGlobals.Mailbox.setAutoShowNewMessage(set);			
			if (set) {
				Toast.makeText(this, R.string.action_mailbox_newmessages_on, Toast.LENGTH_SHORT).show();
			} else { 
				Toast.makeText(this, R.string.action_mailbox_newmessages_off, Toast.LENGTH_SHORT).show();				
			}
			return true;
		}

		if (id == R.id.action_imsg) {
			AppGlobals.Mailbox.showMailbox(this);
			return true;
		}
		if (id == R.id.action_chauffeursettings) {
			showChauffeurSettingsDialog();
			return true;
		}

		if (id == R.id.action_gps){
			// Reads the static fix flag of the location service to choose the text.
			if (ApeLocationService.hasGPSFix) {
				ApeAndroid.showDialogOk(getString(R.string.gps_connection), getString(R.string.gps_ok), this);
			} else
				ApeAndroid.showDialogOk(getString(R.string.gps_connection), getString(R.string.gps_not_ok), this);
		}
		
		if (id == R.id.action_sessioninfo) {
			String msg = "";
			// Any failure while reading the data store is logged and no dialog is shown.
			try {
				msg += "Alueet ladattu: "
					+ (AppGlobals.TDS(getApplicationContext()).isLocationsReady() ? "kyllä" : "ei")
					+ "\n";
				msg += "Aluetietokanta: "
					+ AppGlobals.TDS(getApplicationContext()).getLocationsVersion();
				ApeAndroid.showDialogOk("Data info", msg, this);
			} catch (Exception e) {
				log.error("Datainfo show: ", e);
			}
			return true;
		}		

	    if (id == R.id.action_manualsqliteupdate) {
	    	try {
		    	log.info("** Manual SQLiteUpdate invoked **");
				// Local data is deleted before the full update is requested, so if the request
				// throws the deletion has already happened and an error dialog is shown.
				AppGlobals.Database(getApplicationContext()).deleteKPNData();
				AppGlobals.Comm(getApplicationContext()).GetPatsDataUpdateCSV(true, "2000-01-01 00:00:00");	    		
	    	} catch (Exception ex) {
	    		log.error("action_manualsqliteupdate", ex);
	    		ApeAndroid.showDialogOk("Virhe", "Päivityspyynnön lähetys ei onnistu. Yhteyskatko?", this);
	    	}
	    } else if (id == android.R.id.home)	{
        finish();
        return true;
      }
		
		return super.onOptionsItemSelected(item);
	}       
	
    /**
     * Fields are prefilled from the global config, and the travel payment id text is blanked.
     */
    public void showChauffeurSettingsDialog() {
    	final Dialog dlg = new Dialog(this);
    	
    	dlg.setContentView(R.layout.dialog_chauffeursettings);
    	dlg.setTitle("Liikennöitsijä-asetukset");

    	final EditText etCName = (EditText) dlg.findViewById(R.id.chauffeur_cname);
    	final EditText etCId = (EditText) dlg.findViewById(R.id.chauffeur_cid);
    	final EditText etCPhone = (EditText) dlg.findViewById(R.id.chauffeur_cphone);
    	final EditText etDiscount = (EditText) dlg.findViewById(R.id.chauffeur_discount);
    	final TextView tvTravelPaymentId = (TextView) dlg.findViewById(R.id.chauffeur_travelpaymentid);
    	final EditText etEMail = (EditText) dlg.findViewById(R.id.chauffeur_cemail);
    	
    	etCName.setText(AppGlobals.Conf.optString("cCompanyName"));
    	etCId.setText(AppGlobals.Conf.optString("cCompanyId"));
    	etCPhone.setText(AppGlobals.Conf.optString("cPhone"));
    	etDiscount.setText(String.valueOf(AppGlobals.Conf.optInt("meterDiscount")));
    	
    	tvTravelPaymentId.setText("");
    	
    	etEMail.setText(AppGlobals.Conf.optString("cEmail"));
    	
    	final Button okBtn = (Button) dlg.findViewById(R.id.chauffeur_okBtn);
    	okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
	    			log.info("CHAUFFEUR SETTINGS MODIFIED:");
	    			
	    			log.debug("My discount-%: " + etDiscount.getText());
	    			// The discount is parsed first, so non-integer input such as "12.5" throws
	    			// before any other key is written, and the dialog stays open.
	    			AppGlobals.Conf.put("meterDiscount", Integer.valueOf(etDiscount.getText().toString()));
	    			AppGlobals.Conf.put("cCompanyName", etCName.getText());
	    			AppGlobals.Conf.put("cCompanyId", etCId.getText());
	    			
	    			AppGlobals.Conf.put("cPhone", etCPhone.getText());
	    			AppGlobals.Conf.put("cEmail", etEMail.getText());
	    			
	    			// The dialog is dismissed only after the config is saved; any other exception
	    			// shows a toast and keeps it open.
	    			AppGlobals.saveClientConf(getApplicationContext());
	    			
	    			Toast.makeText(getApplicationContext(), "Asetukset tallennettu onnistuneesti!", Toast.LENGTH_SHORT).show();
	    			dlg.dismiss();
				} catch (NumberFormatException e) {
					log.error("saveChauffeurSettings NFE", e);
					Toast.makeText(getApplicationContext(), "Alennus-% on väärässä muodossa! Syötä numeroarvo väliltä 0-100!", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					log.error("saveChauffeurSettings", e);
					Toast.makeText(getApplicationContext(), "Odottamaton virhe tallennuksessa!", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
    	
    	final Button cancelBtn = (Button) dlg.findViewById(R.id.chauffeur_cancelBtn);
    	cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
    	dlg.show();
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	Log.d(TAG, "onResume");
    }
    
	/**
	 * Its signature fits a layout onClick handler. The open flag is cleared before finishing, and
	 * onDestroy clears it again.
	 */
	public void OnCloseClick(@SuppressWarnings("unused") View view) {
		Log.d("Mailbox", "OnClose");
		AppGlobals.Mailbox.IsCurrentlyOpen = false;
		finish();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Zeroed again so messages that arrived while the screen was open are not counted as new.
        AppGlobals.Mailbox.setNewMessageCount(0);
        AppGlobals.Mailbox.IsCurrentlyOpen = false;
    }

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Jumps to the matching page without a scroll animation.
		viewPager.setCurrentItem(tab.getPosition(), false);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
