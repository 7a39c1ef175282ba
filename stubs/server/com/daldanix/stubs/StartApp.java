/*
 * The start: Robolectric is the Android host here. This starts the back end and NTP stand-ins,
 * then SplashScreen as a new user's first start, taps what a user would (Allow for each
 * permission, English for the language, the account code given as -Daccount=...) and prints
 * what the screen shows, until a dialog waits for the user.
 *
 * Run: mvn -q test -Dtest=StartApp [-Daccount=CODE]   (README)
 */
package com.daldanix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.daldanix.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Drives the app by polling: every 50 ms, for at most 30 seconds, it runs the queued main-looper
 * work, then answers any pending permission request, prints each new toast and handles a showing
 * dialog once by remembering the last one seen. The loop ends at the first other dialog with
 * positive-button text, or at the time limit; after either, the NTP and back-end servers are
 * stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackEnd backEnd = new BackEnd("stubs/backend.properties").start(BackEnd.PORT, BackEnd.FALLBACK_PORT);
        NtpServer ntp = new NtpServer(0, 123);
        ntp.start();
        Application app = RuntimeEnvironment.getApplication();
        SplashScreen screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        AlertDialog shown = null;
        int toasts = 0;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
            if (asked != null) {
                String[] permissions = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
                System.out.println("Asks for permission " + Arrays.toString(permissions) + ": tapping Allow");
                shadowOf(app).grantPermissions(permissions);
                shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                String title = String.valueOf(shadowOf(dialog).getTitle());
                System.out.println("Dialog: " + title);
                if (shadowOf(dialog).getMessage() != null) {
                    System.out.println("  " + shadowOf(dialog).getMessage());
                }
                if (dialog.getListView() != null) {
                    System.out.println("  choices:" + Arrays.toString(shadowOf(dialog).getItems()));
                }
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
                    Button button = dialog.getButton(which);
                    if (button != null && button.getText().length() > 0) {
                        System.out.println("  [" + button.getText() + "]");
                    }
                }
                if (title.equals("Select Language")) {
                    System.out.println("Tapping English");
                    shadowOf(dialog).clickOnItem(1);
                } else if (title.equals("Enter your account code") && System.getProperty("account") != null) {
                    System.out.println("Typing " + System.getProperty("account") + ", tapping OK");
                    ((EditText) shadowOf(dialog).getView()).setText(System.getProperty("account"));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                } else if (dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().length() > 0) {
                    break; // it waits for the user
                }
            }
        }
        ntp.close();
        backEnd.stop();
    }
}
