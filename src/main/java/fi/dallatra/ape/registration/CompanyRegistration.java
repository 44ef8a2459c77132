/*
 * Shows its layout, immediately stores companyRegistered as true in shared preferences, then
 * starts LoginActivity and finishes itself, so it never waits for input.
 */
package fi.dallatra.ape.registration;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import fi.dallatra.ape.LoginActivity;
import fi.dallatra.ape.R;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Stores registration information in shared preferences.
 * 
 */
public class CompanyRegistration extends Activity {

	private SharedPreferences prefs;
	private Logger log;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_registration);
		prefs = getSharedPreferences("", MODE_PRIVATE);
		log = LogManager.getLogger("CompanyRegistrationActivity");
        apeContinue();
	}
	
    private void apeContinue() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("companyRegistered", true);
        // commit writes synchronously, so the flag is already stored when LoginActivity starts.
        ed.commit();
        log.debug("Forcing re-init...");
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        // Finishing removes this activity from the back stack, so Back from LoginActivity does not
        // return here.
        finish();
    }

}
