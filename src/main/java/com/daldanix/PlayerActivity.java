package com.daldanix;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The main screen that SplashScreen opens after sign-in. It holds the settings that the other
 * screens share and opens catch-up from its options menu.
 */
public class PlayerActivity extends Activity {

    public static final String prefsName = "daldanix";
    // The sign-in and update checks insert ".ddns" at 18 and "1" at 28 for their fallback, so the
    // host label keeps 11 characters: the fallback is http://daldanix-tv.ddns.net:18470/
    public static final String clientapiURL = "http://daldanix-tv.net:8470/";
    public static final String ntpURL = "time.daldanix-tv.net";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.catchup);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, CatchUpActivity.class));
        return true;
    }
}
