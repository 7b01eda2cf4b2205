/*
 * Opens the screen for each tapped preference key, and sends logged-out users to LoginActivity for
 * the account and member entries.
 */
package com.welravex.docscanner;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * Settings (R.xml.preferences): the account page, or login when logged out; membership, or login
 * first (request source 16); the user protocol and the privacy policy.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        // Login state is read on every tap, so a login or logout made elsewhere is seen at once.
        boolean loggedIn = OcreJniLib.havelogindata();
        // Only the account and member branches start this intent, each with its own requestsource.
        Intent login = new Intent(this, LoginActivity.class);
        switch (preference.getKey()) {
            case "account":
                // Source 15 marks a login asked for by the account entry.
                startActivity(loggedIn ? new Intent(this, AccountActivity.class) : login.putExtra("requestsource", 15));
                return true;
            case "member":
                startActivity(loggedIn ? new Intent(this, MemberActivity.class) : login.putExtra("requestsource", 16));
                return true;
            case "userprotocol":
                startActivity(new Intent(this, UserprotocolActivity.class));
                return true;
            case "userprivate":
                startActivity(new Intent(this, UserprivateActivity.class));
                return true;
            default:
                // Unknown keys get the default handling.
                return super.onPreferenceTreeClick(screen, preference);
        }
    }
}
