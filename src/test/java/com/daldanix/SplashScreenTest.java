/*
 * Robolectric tests of the start-up screen, one path each: the storage-then-location permission
 * requests, the first-start language choice, waiting for a network, and the update check on the
 * main port and its fallback. Further paths cover a forced update, the clock check against a local
 * NTP stub, the back key, sign-in with an account code and its failures, e-mail self-registration,
 * and slave sign-in by QR code or by a master's UDP answer. Each test starts only the servers it
 * needs. tearDown waits for background tasks, stops the servers and restores the default locale,
 * which the language test changes.
 */
package com.daldanix;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.daldanix.Screen.click;
import static com.daldanix.Screen.dialog;
import static com.daldanix.Screen.waitForToast;
import static com.daldanix.Screen.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.daldanix.stubs.BackEnd;
import com.daldanix.stubs.MasterDevice;
import com.daldanix.stubs.NtpServer;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    /**
     * One day in milliseconds: 2 * DAY puts the NTP stub two days ahead.
     */
    private static final long DAY = 86400000L;
    private Application app;
    private SharedPreferences prefs;
    private BackEnd backEnd;
    private NtpServer ntp;
    /**
     * Saved before the language test changes the default locale, so that tearDown can restore it.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
        // Created but not started; each test starts it on the ports it needs, or leaves it down to
        // test a failure.
        backEnd = new BackEnd("stubs/backend.properties");
    }

    @After
    public void tearDown() throws Exception {
        // Waiting first keeps tasks that are still running from reaching stopped servers or
        // spilling into the next test.
        Screen.settle();
        backEnd.stop();
        if (ntp != null) {
            ntp.close();
        }
        Locale.setDefault(locale);
    }

    /**
     * Any earlier stub is closed first, since each one binds UDP port 123; the new one's clock
     * runs offset milliseconds ahead.
     */
    private void startNtp(long offset) throws Exception {
        if (ntp != null) {
            ntp.close();
        }
        ntp = new NtpServer(offset, 123);
        ntp.start();
    }

    /** SplashScreen with its permissions granted and a language chosen at an earlier start. */
    private SplashScreen start() {
        // Granted permissions and a stored language skip the permission requests and the language
        // dialog, so tests begin at the network and update checks.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
        prefs.edit().putString("app_language", "en").commit();
        return Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    private static EditText input(AlertDialog dialog) {
        return (EditText) shadowOf(dialog).getView();
    }

    private static String[] buttons(AlertDialog dialog) {
        return new String[]{dialog.getButton(BUTTON_POSITIVE).getText().toString(),
                dialog.getButton(BUTTON_NEGATIVE).getText().toString(), dialog.getButton(BUTTON_NEUTRAL).getText().toString()};
    }

    /** The user's answer to the permission request that shows, as the platform hands it back. */
    private void answer(SplashScreen activity, String permission, int result) {
        // Exactly this one permission must have been asked, so the order of the requests is
        // checked too.
        assertArrayEquals(new String[]{permission}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        if (result == PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(permission);
        }
        // The permission request shows as an activity started for result, so the answer goes back
        // as its result, with the platform's names and results extras.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void storageThenLocationAreAskedRefusingStorageQuitsAndLocationForGoodShowsSettings() throws Exception {
        SplashScreen refused = Robolectric.buildActivity(SplashScreen.class).setup().get();
        answer(refused, WRITE_EXTERNAL_STORAGE, PERMISSION_DENIED);
        // Refusing storage ends the screen.
        assertTrue(refused.isFinishing());

        SplashScreen activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
        answer(activity, WRITE_EXTERNAL_STORAGE, PERMISSION_GRANTED);
        // While a rationale may still be shown, a refusal leads to asking again; once it may not,
        // the refusal is final and the settings dialog shows.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        answer(activity, ACCESS_FINE_LOCATION, PERMISSION_DENIED); // asked again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
        answer(activity, ACCESS_FINE_LOCATION, PERMISSION_DENIED); // refused for good
        dialog("Permissions refused: grant them in the settings.");

        // Storage was granted above, so a later start asks only for location, and granting it lets
        // the screen go on to the language dialog.
        SplashScreen later = Robolectric.buildActivity(SplashScreen.class).setup().get();
        answer(later, ACCESS_FINE_LOCATION, PERMISSION_GRANTED);
        assertFalse(later.isFinishing());
        dialog("Select Language");
    }

    @Test
    public void firstStartAsksTheLanguageAndLaterStartsSkipIt() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SplashScreen.class).setup();
        AlertDialog languages = dialog("Select Language");
        // Items are padded with a space on each side; picking index 2 stores fr and sets the
        // default locale.
        assertEquals(" French ", shadowOf(languages).getItems()[2].toString());
        shadowOf(languages).clickOnItem(2);
        assertEquals("fr", prefs.getString("app_language", null));
        assertEquals("fr", Locale.getDefault().getLanguage());

        SplashScreen later = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Idling runs whatever was posted at start; the language dialog must not be the latest
        // one, and the progress bar shows instead.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals("Select Language", Screen.title(Screen.latest()));
        assertTrue(later.findViewById(R.id.progressBar).isShown());
    }

    @Test
    public void withoutNetworkItWaitsForOneAndThenChecksForUpdate() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // No active network brings the waiting dialog with Retry, Cancel and Wi-Fi settings.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        AlertDialog waiting = dialog("Waiting for connection ...");
        assertArrayEquals(new String[]{"Retry", "Cancel", "Wi-Fi settings"}, buttons(waiting));

        // The server comes up before the network and the connectivity broadcast, so the update
        // check that follows finds it.
        backEnd.start(BackEnd.PORT);
        shadowOf(cm).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("update check", () -> backEnd.lastRequest("/checkupdate.php") != null);
        assertFalse(waiting.isShowing());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))); // later changes start nothing
    }

    @Test
    public void aNewerVersionIsOfferedAndLaterGoesOn() throws Exception {
        // The stub reports version code 36, which the screen offers as an update.
        backEnd.data.setProperty("versionCode", "36");
        backEnd.data.setProperty("versionName", "3.95");
        // Both ports serve, so the check is answered whichever one the screen reaches.
        backEnd.start(BackEnd.PORT, BackEnd.FALLBACK_PORT);
        start();
        AlertDialog update = dialog("Update available");
        assertEquals("Update now", update.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", update.getButton(BUTTON_NEGATIVE).getText().toString());
        // The update request names the flavor and the stored language.
        assertTrue(backEnd.lastRequest("/checkupdate.php").contains("flavor=mobile&l=en"));

        // The clock check comes after Later, so the NTP stub must be up before the click.
        startNtp(0);
        click(update, BUTTON_NEGATIVE);
        dialog("Enter your account code");
    }

    @Test
    public void theSameVersionOnTheFallbackPortGoesOnToTheClockAndSignIn() throws Exception {
        startNtp(0);
        // Only the fallback port serves, so the screen must turn to it; the stub's log line starts
        // with the port that answered.
        backEnd.start(BackEnd.FALLBACK_PORT);
        start();
        dialog("Enter your account code");
        assertTrue(backEnd.lastRequest("/checkupdate.php").startsWith(BackEnd.FALLBACK_PORT + " "));
    }

    @Test
    public void aForcedUpdateIsDownloadedAndAnUnsignedFileIsDeleted() throws Exception {
        backEnd.data.setProperty("versionCode", "36");
        // force makes the screen download the update without asking.
        backEnd.data.setProperty("force", "true");
        backEnd.start(BackEnd.PORT);
        SplashScreen activity = start();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        waitUntil("download", () -> shadowOf(manager).getRequestCount() == 1);
        // The request's id is read from the shadow's queueCounter field by reflection.
        DownloadManager.Request request = shadowOf(manager).getRequest(ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter"));
        assertEquals("http://daldanix-tv.net:8470/update.apk", shadowOf(request).getUri().toString());
        File apk = new File(shadowOf(request).getDestination().getPath());
        assertEquals("update.apk", apk.getName());

        // What the download manager does: fetch the file, then say it is complete.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The stub's update.apk is not a signed package, so the screen deletes it, says the update
        // failed and finishes.
        waitForToast("Update failed");
        assertFalse(apk.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aClockTwoDaysOffIsRefusedAndCheckedAgainUntilRightOrQuit() throws Exception {
        // A server two days ahead makes the device clock look wrong.
        startNtp(2 * DAY);
        backEnd.start(BackEnd.PORT);
        start();
        AlertDialog wrong = dialog("Error Device Date & Time");
        assertEquals("Settings", wrong.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals("Quit", wrong.getButton(BUTTON_NEGATIVE).getText().toString());

        // Once the stub agrees with the device clock, 5 s of looper time lets the screen check
        // again, close the error dialog and go on.
        startNtp(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        dialog("Enter your account code");
        assertFalse(wrong.isShowing());

        startNtp(2 * DAY); // Quit: a screen that is gone checks the clock no more
        ActivityController<SplashScreen> quitting = Robolectric.buildActivity(SplashScreen.class).setup();
        click(dialog("Error Device Date & Time"), BUTTON_NEGATIVE);
        quitting.destroy();
        // Idling for 5 s would run any recheck still posted; the sleep and the final idle give
        // such a check time to show its dialog, and none may show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(1000); // time for a check that should not run
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void noClockAnswerSaysSoAndGoesOnToSignIn() throws Exception {
        // No NTP stub runs, so the clock request gets no answer; the screen only warns with a
        // toast and goes on to sign-in.
        backEnd.start(BackEnd.PORT);
        start();
        waitForToast("Error Device Date & Time");
        dialog("Enter your account code");
    }

    @Test
    public void oneBackPressSaysPressAgain() {
        SplashScreen activity = start();
        // onKeyDown returns true for the first back press, consuming it, and the screen stays
        // open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRefusedAccountCodeShowsTheServersMessageAndNoServerIsNotAuthenticated() throws Exception {
        startNtp(0);
        backEnd.start(BackEnd.PORT, BackEnd.FALLBACK_PORT);
        start();
        AlertDialog account = dialog("Enter your account code");
        // The stub does not know ACC1 and answers with the message shown below.
        input(account).setText("ACC1");
        click(account, BUTTON_POSITIVE);
        AlertDialog refused = dialog("Failed to authenticate this account code");
        assertEquals("Unknown account code.", shadowOf(refused).getMessage().toString());
        // The refusal offers slave connection as its neutral button.
        assertArrayEquals(new String[]{"Retry", "Cancel", "Connect as slave"}, buttons(refused));
        String uid = new DeviceUuidFactory(app).getDeviceUuid().toString();
        // The query carries the code, device UUID, MAC, slave code 0 and language; a second
        // DeviceUuidFactory reads the id already stored, so it gives the UUID that the screen
        // sent.
        assertTrue(backEnd.lastRequest("/checkauth.php").contains("ac=ACC1&u=" + uid + "&m=" + SplashScreen.getMacAddr() + "&s=0&l=en"));

        // With the server down, Retry shows the authenticating toast and then the
        // not-authenticated dialog.
        backEnd.stop();
        click(refused, BUTTON_POSITIVE);
        waitForToast("Authenticating ... ...");
        AlertDialog notAuth = dialog("Not authenticated");
        assertEquals("Failed to reach the authentication server.", shadowOf(notAuth).getMessage().toString());
    }

    /** Chooses self-registration at the welcome and enters address; the dialog with the answer. */
    private AlertDialog register(String address) throws Exception {
        startNtp(0);
        // selfregister makes the stub's answer lead the screen to the welcome dialog that offers
        // registration.
        backEnd.data.setProperty("selfregister", "true");
        backEnd.start(BackEnd.PORT);
        start();
        click(dialog("Welcome to Daldanix TV"), BUTTON_POSITIVE);
        AlertDialog email = dialog("Enter your e-mail address");
        input(email).setText(address);
        click(email, BUTTON_POSITIVE);
        return dialog("Self registration");
    }

    @Test
    public void selfRegistrationSendsTheAddressThenWaitsForItsConfirmation() throws Exception {
        AlertDialog sent = register("me@example.com");
        assertEquals("A confirmation e-mail was sent to me@example.com.", shadowOf(sent).getMessage().toString());
        // The address is URL-encoded into ac, with @ sent as %40; sr=1 marks a registration and
        // re=0 means no resend.
        assertTrue(backEnd.lastRequest("/checkauth.php").contains("ac=me%40example.com&"));
        assertTrue(backEnd.lastRequest("/checkauth.php").endsWith("&sr=1&re=0"));

        // The negative button makes the screen check again with sr=0 until the address is
        // confirmed; the pending dialog then offers a resend.
        click(sent, BUTTON_NEGATIVE);
        waitUntil("pending", () -> backEnd.lastRequest("/checkauth.php").endsWith("&sr=0&re=0"));
        AlertDialog pending = dialog("Self registration");
        assertEquals("Resend e-mail", pending.getButton(BUTTON_NEUTRAL).getText().toString());
        click(pending, BUTTON_NEUTRAL);
        // The test waits for a new dialog rather than for a title, because the resent one has the
        // same title.
        waitUntil("resent", () -> pending != ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("The confirmation e-mail was sent again to me@example.com.",
                shadowOf(dialog("Self registration")).getMessage().toString());
        assertTrue(backEnd.lastRequest("/checkauth.php").endsWith("&re=1"));
    }

    @Test
    public void anInvalidAddressIsRefusedAndBackSignsInAgain() throws Exception {
        // This address fails validation; Back returns to the refused sign-in dialog, and the
        // request keeps sr=0.
        AlertDialog refused = register("not-an-address");
        assertEquals("not-an-address is not a valid e-mail address.", shadowOf(refused).getMessage().toString());
        assertEquals("Back", refused.getButton(BUTTON_NEGATIVE).getText().toString());
        click(refused, BUTTON_NEGATIVE);
        dialog("Failed to authenticate this account code");
        assertTrue(backEnd.lastRequest("/checkauth.php").matches(".*ac=not-an-address&.*&sr=0&re=0"));
    }

    @Test
    public void aSlaveSignsInWithTheCodeItScans() throws Exception {
        startNtp(0);
        backEnd.start(BackEnd.PORT);
        SplashScreen activity = start();
        AlertDialog account = dialog("Enter your account code");
        click(account, BUTTON_NEUTRAL);
        // The neutral button asks for the camera first, and granting it opens the scanner.
        answer(activity, CAMERA, PERMISSION_GRANTED);
        click(dialog("Scan the master's QR code"), BUTTON_POSITIVE); // Cancel
        click(dialog("Enter your account code"), BUTTON_NEUTRAL);

        AlertDialog scan = dialog("Scan the master's QR code");
        QRCodeReaderView reader = shadowOf(scan).getView().findViewById(R.id.qrdecoderview);
        // Creating the surface by hand opens the shadow camera, whose preview size sets the size
        // of the frame built below.
        reader.surfaceCreated(reader.getHolder()); // the preview shows
        Camera camera = ReflectionHelpers.getField(reader, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // One frame through the preview callback lets the reader decode SLAVE-42, which the screen
        // sends as s.
        shadowOf(camera).invokePreviewCallback(frameShowing("SLAVE-42", size.width, size.height));
        waitUntil("slave sign-in", () -> backEnd.lastRequest("/checkauth.php") != null);
        assertTrue(backEnd.lastRequest("/checkauth.php").contains("&s=SLAVE-42&"));
        assertEquals("Unknown slave code.", shadowOf(dialog("Failed to authenticate this account code")).getMessage().toString());
    }

    /** An NV21 camera frame of the QR code for text. */
    private static byte[] frameShowing(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter size per
        // channel, so width * height * 3 / 2 bytes; 640 by 480 gives 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the frame is grey-scale, and the loop writes only luma.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Set QR modules become black (0) and the rest white (255).
                frame[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void aMastersAnswerMakesThisASlaveThatSignsInWithItsHash() throws Exception {
        startNtp(0);
        backEnd.start(BackEnd.PORT);
        // A stored account hash makes the screen sign in at once, without the account dialog.
        prefs.edit().putString("account_hash", "ACC10").commit();
        SplashScreen activity = start();
        waitUntil("sign-in", () -> backEnd.lastRequest("/checkauth.php") != null);
        // A stub master for account ACC10, listening on UDP 56790.
        MasterDevice master = new MasterDevice("ACC10", 56790);
        master.start();
        activity.new ReceiveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null}); // as authMaster starts it

        // The request is the hashed preference name, S, the hashed account, then A; sending it on
        // every poll covers the time before the receiving task listens.
        byte[] request = (MasterDevice.hash512(PlayerActivity.prefsName) + "S" + MasterDevice.hash512("ACC10") + "A").getBytes();
        try (DatagramSocket slave = new DatagramSocket()) {
            waitUntil("master sign-in", () -> {
                slave.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), 56790));
                // Success is the screen signing in again with ms set to the master's hash.
                return backEnd.lastRequest("/checkauth.php").endsWith("&ms=" + master.hash + "&sr=0&re=0");
            });
        } finally {
            master.close();
        }
        // The screen then records itself as a slave in preferences.
        assertTrue(prefs.getBoolean("masterslave", false));
    }
}
