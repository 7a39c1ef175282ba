/*
 * Stand-in for the app's ad updater. The ad service is not rebuilt here: there are no ads to
 * fetch, so both updates leave the screens as they are.
 */
package com.daldanix.localDB;

import android.content.Context;

public class DatabaseInitializer {

    public static void updateSplashADs(AppDatabase db, Context context) {
    }

    public static void updateCatchUpMenuADs(AppDatabase db, Context context) {
    }
}
