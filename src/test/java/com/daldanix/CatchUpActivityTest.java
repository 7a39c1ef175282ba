/*
 * Robolectric tests of the catch-up screen, run against a stub back end that is started on
 * BackEnd.PORT before each test and stopped after it. They drive the channel dialog, the
 * date-then-time pickers behind the start and end buttons, and the play and download buttons. They
 * then check the shown texts, the start and end fields in Unix seconds, the toasts for bad
 * windows, the intent and playlist sent to the player, and the file saved to Downloads.
 * Preferences give each test an account hash and device id before any screen opens.
 */
package com.daldanix;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.daldanix.Screen.dialog;
import static com.daldanix.Screen.waitForToast;
import static com.daldanix.Screen.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.daldanix.player.CatchUpPlayerActivity;
import com.daldanix.stubs.BackEnd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CatchUpActivityTest {
    private BackEnd backEnd;
    /**
     * Every picked time is counted from this one instant, so the times a test expects match the
     * ones it picked; it is static because the helpers are static.
     */
    private static Calendar now;

    @Before
    public void setUp() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE).edit()
                .putString("account_hash", "ACC").putString("dev_uid", "UID").commit();
        now = Calendar.getInstance();
        // The pickers set only the date, hour and minute, so zeroing seconds and milliseconds
        // makes a picked time equal hoursFromNow exactly.
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        // Each test starts with the server up; the retry test stops it itself to reach the failure
        // dialog.
        backEnd = new BackEnd("stubs/backend.properties").start(BackEnd.PORT);
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    private static CatchUpActivity open() {
        return Robolectric.buildActivity(CatchUpActivity.class).setup().get();
    }

    /** A time this many hours from the test's start, to the minute. */
    private static Calendar hoursFromNow(int hours) {
        Calendar time = (Calendar) now.clone();
        time.add(Calendar.HOUR_OF_DAY, hours);
        return time;
    }

    /** Picks time with the date, then the time picker that a start or end button opens. */
    private static void pick(CatchUpActivity activity, int button, Calendar time) {
        // The button opens a DatePickerDialog, and confirming that opens a TimePickerDialog, so
        // the latest dialog is read after each click.
        activity.findViewById(button).performClick();
        DatePickerDialog date = (DatePickerDialog) Screen.latest();
        date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        Screen.click(date, BUTTON_POSITIVE);
        TimePickerDialog clock = (TimePickerDialog) Screen.latest();
        clock.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        Screen.click(clock, BUTTON_POSITIVE);
    }

    private static void window(CatchUpActivity activity, int fromHours, int toHours) {
        // Nothing checks the order here: window(activity, -2, -3) picks without complaint and is
        // refused only when play is pressed.
        pick(activity, R.id.catchupStartButton, hoursFromNow(fromHours));
        pick(activity, R.id.catchupEndButton, hoursFromNow(toHours));
    }

    private static String text(CatchUpActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theChannelDialogListsNumberAndNameAndNoServerOffersRetry() throws Exception {
        CatchUpActivity activity = open();
        activity.findViewById(R.id.catchupChannelsListButton).performClick();
        AlertDialog channels = dialog("Select channel");
        // Each item is the number, five spaces and the name; choosing item 1 shows that same text
        // as the chosen channel.
        assertArrayEquals(new CharSequence[]{"101     News", "102     Sports", "107     Movies"}, shadowOf(channels).getItems());
        shadowOf(channels).clickOnItem(1);
        assertEquals("102     Sports", text(activity, R.id.catchup_channelselectedtitle));

        // With the back end stopped, a newly opened screen cannot load its channels and offers
        // Retry.
        backEnd.stop();
        open();
        AlertDialog failed = dialog("Not connected");
        assertEquals("Retry", failed.getButton(BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void pickingStartAndEndFillsTheTextsAndUnixSeconds() {
        CatchUpActivity activity = open();
        Calendar start = hoursFromNow(-30);
        start.set(Calendar.HOUR_OF_DAY, 9);
        start.set(Calendar.MINUTE, 5);
        pick(activity, R.id.catchupStartButton, start);
        pick(activity, R.id.catchupEndButton, hoursFromNow(-2));
        // Minutes are not padded, so 9:05 shows as 9:5.
        assertEquals(new java.text.SimpleDateFormat("dd/MMM/yyyy").format(start.getTime()) + " - 9:5", text(activity, R.id.catchup_starttext));
        // start and end are private fields read by reflection and hold seconds, that is millis /
        // 1000.
        assertEquals(start.getTimeInMillis() / 1000, (long) ReflectionHelpers.getField(activity, "start"));
        assertEquals(hoursFromNow(-2).getTimeInMillis() / 1000, (long) ReflectionHelpers.getField(activity, "end"));
    }

    @Test
    public void playRefusesBadWindowsAndPlaysTheArchiveOfAGoodOne() throws Exception {
        CatchUpActivity activity = open();
        // The window from -1 h to +1 h ends in the future, the one 8 days back starts beyond the 7
        // allowed, and -2 h to -3 h ends before it starts; none of them starts an activity.
        window(activity, -1, 1);
        activity.findViewById(R.id.fab).performClick();
        assertEquals("You cannot watch the future.", ShadowToast.getTextOfLatestToast());
        window(activity, -8 * 24, -8 * 24 + 1);
        activity.findViewById(R.id.fab).performClick();
        assertEquals("You can watch the last 7 days only.", ShadowToast.getTextOfLatestToast());
        window(activity, -2, -3);
        activity.findViewById(R.id.fab).performClick();
        assertEquals("The end must come after the start.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        window(activity, -3, -2);
        activity.findViewById(R.id.fab).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        // The path carries the start in seconds and the length in seconds: -3 h to -2 h gives
        // 3600.
        String playlist = "/catchup/1/archive-" + hoursFromNow(-3).getTimeInMillis() / 1000 + "-3600.m3u8";
        assertEquals(CatchUpPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://daldanix-tv.net:8470" + playlist, play.getStringExtra("stream"));
        ActivityController<CatchUpPlayerActivity> player = Robolectric.buildActivity(CatchUpPlayerActivity.class, play).setup();
        // The player is started only to show that it fetches this playlist from the back end;
        // destroying it releases the player before the next test.
        waitUntil("playlist request", () -> backEnd.lastRequest(playlist) != null);
        player.destroy();
    }

    @Test
    public void downloadSavesTheWindowUnderItsNameAndAFailedAnswerSaysSo() throws Exception {
        CatchUpActivity activity = open();
        activity.findViewById(R.id.catchupChannelsListButton).performClick();
        shadowOf(dialog("Select channel")).clickOnItem(0);
        window(activity, -3, -2);
        activity.findViewById(R.id.fabdown).performClick();
        waitForToast("File downloaded successfully");
        long start = hoursFromNow(-3).getTimeInMillis() / 1000;
        // The download asks for the mp4 of the same window, with ignore_gaps and then the stored
        // token appended.
        assertTrue(backEnd.lastRequest("/catchup/1/").endsWith("/archive-" + start + "-3600.mp4?ignore_gaps=true&token=ACC"));
        // The name joins the channel title with the start and end texts, each non-word character
        // turned into _, so the spaces in "101     News" become five underscores.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "101_____News-CatchUP-" + text(activity, R.id.catchup_starttext).replaceAll("\\W", "_") + " - "
                        + text(activity, R.id.catchup_endtext).replaceAll("\\W", "_") + ".mp4");
        waitUntil("saved file", () -> saved.length() > 0);
        // The saved bytes begin with the stub's answer for channel 1 and this start.
        assertTrue(new String(Files.readAllBytes(saved.toPath())).startsWith("chid=1 t=" + start + "\n"));
        // The latest dialog is the download's progress dialog, which must close by itself once the
        // file is written.
        Dialog progress = Screen.latest();
        waitUntil("progress closes", () -> !progress.isShowing());

        // With nothing picked the screen still sends a request, with start and length 0, and the
        // failed answer brings the failure toast.
        CatchUpActivity nothingPicked = open();
        nothingPicked.findViewById(R.id.fabdown).performClick();
        waitForToast("Download failed");
        assertTrue(backEnd.lastRequest("/catchup/1/").contains("/archive-0-0.mp4?"));
    }
}
