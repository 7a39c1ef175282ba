/*
 * Stand-in for the app's ad database. The ad service is not rebuilt here: this class only lets
 * SplashScreen and CatchUpActivity run. It holds no ads.
 */
package com.daldanix.localDB;

import android.content.Context;

public class AppDatabase {
    private static AppDatabase instance;

    public static synchronized AppDatabase getAppDatabase(Context context) {
        if (instance == null) {
            instance = new AppDatabase();
        }
        return instance;
    }
}
