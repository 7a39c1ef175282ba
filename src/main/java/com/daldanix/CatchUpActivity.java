/*
 * Lets the user pick a catch-up channel and a start and end moment, then either plays that archive
 * window or downloads it as a file. On creation it fetches a JSON channel list, which fills
 * parallel arrays indexed by list position and builds the channel picker dialog. The start and end
 * buttons chain a date picker into a time picker; each result becomes Unix seconds in start or
 * end, and duration is recomputed as their difference. The play button checks the window against
 * now and a seven-day limit before launching the player with an archive playlist URL. The download
 * button requests an MP4 of the same window through Retrofit and streams it to the Downloads
 * folder from an AsyncTask that drives a progress dialog.
 */
package com.daldanix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.daldanix.localDB.AppDatabase;
import com.daldanix.localDB.DatabaseInitializer;
import com.daldanix.network.ApiInterface;
import com.daldanix.network.ApiService;
import com.daldanix.player.CatchUpPlayerActivity;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CatchUpActivity extends AppCompatActivity {

    /**
     * Root view whose system UI flags hideSystemUi sets; it is assigned in onCreate before the
     * first call.
     */
    private View mContentView;

    private String accountStored, dateString, uid;
    private TextView catchupChannelText, catchupStartText, catchupEndText;
    /**
     * Parallel to channelsArray by list position: ChannelsList holds picker labels, and
     * channelsStreams holds the base stream URLs from which archive URLs are built.
     */
    private String[] ChannelsList, channelsStreams;
    private MediaSource mediaSources[];
    private Button catchupStartButton, catchupEndButton, catchupChannelsListButton;
    private SharedPreferences prefs;
    private AlertDialog CatchUpChannelsListDialog;
    /**
     * selectedChannelNumber is a list position and stays 0 until a channel is chosen. The two int
     * arrays map a position to its channel ID and an ID back to its position.
     */
    private int selectedChannelNumber = 0, ChannelsIDsFromNumbers[], ChannelsNumbersFromIDs[];
    /**
     * Static, so the hour and minute read in onCreate are shared by all instances and seed every
     * time picker.
     */
    static int minute, hour;
    private JSONObject json;
    private JSONArray channelsArray;
    Calendar calendar;
    Time time;
    /**
     * start and end are Unix seconds and are 0 until set; duration is end minus start and is
     * recomputed whenever either changes.
     */
    private long start = 0, end = 0, unixTime, duration;
    int year, month, day;
    SimpleDateFormat timeFormat;
    private long maxDate, minDate;

    /**
     * Assigned when a download response succeeds; saveToDisk reports progress and failure through
     * this field, so it must be set before the task runs.
     */
    DownloadFileTask downloadTask;
    String tag = "CATCHUP";

    /**
     * Builds an API client from the account hash, the channel's base URL and a catchup path made
     * of account and uid, then requests the archive asynchronously. On Android, Retrofit callbacks
     * run on the main thread, so the toasts and AsyncTask.execute here are allowed.
     */
    private void downloadFile(String BaseURL, String ArchiveURL, final String ArchiveName) {
        ApiInterface apiService = ApiService.getClient(accountStored, BaseURL, "catchup/" + accountStored + "/" + uid).create(ApiInterface.class);
        apiService.downloadFileByUrl(ArchiveURL).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                Log.e(tag, t.getMessage());
            }

            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(CatchUpActivity.this.getApplicationContext(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                    // The body is handed to a background task because reading it to disk would
                    // block the main thread.
                    downloadTask = new DownloadFileTask(ArchiveName);
                    downloadTask.execute(response.body());
                } else {
                    Toast.makeText(CatchUpActivity.this.getApplicationContext(), getResources().getString(R.string.downloadfailed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        // Hides the status and navigation bars in sticky immersive mode. It is reapplied after
        // dialogs open and on resume so the full-screen layout comes back.
        mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Builds the single-choice channel dialog without showing it, with position 0 pre-checked. The
     * channels button shows it, and it exists only once the channel list has loaded.
     */
    private void initCatchUpChannelsDialog(String[] items) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.selectchannel));
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // i is a list position, which setChannelTitle stores as the selected channel.
                setChannelTitle(i);
                CatchUpChannelsListDialog.dismiss();
                hideSystemUi();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        CatchUpChannelsListDialog = builder.create();
    }

    private void initCatchUpChannelsList() {
        // Fixed capacity of 5000. List positions index these arrays, and ChannelsNumbersFromIDs is
        // indexed by channel ID, so IDs must stay below 5000.
        mediaSources = new MediaSource[5000];
        channelsStreams = new String[5000];
        ChannelsList = new String[channelsArray.length()];
        ChannelsIDsFromNumbers = new int[5000];
        ChannelsNumbersFromIDs = new int[5000];
        for (int i = 0; i < channelsArray.length(); i++) {
            try {
                json = channelsArray.getJSONObject(i);
                ChannelsIDsFromNumbers[i] = json.getInt("ID");
                // Two-way lookup: an entry at position 3 with ID 42 sets
                // ChannelsIDsFromNumbers[3]=42 and ChannelsNumbersFromIDs[42]=3.
                ChannelsNumbersFromIDs[json.getInt("ID")] = i;
                // The picker label is the LCN, five spaces, then the Name.
                ChannelsList[i] = json.getInt("LCN") + "     " + json.getString("Name");
                // HLS entries get an HlsMediaSource and all others get a ProgressiveMediaSource.
                // Both URLs carry token, chid and uid query parameters.
                if (json.get("Type").equals("HLS"))
                    mediaSources[i] = new HlsMediaSource.Factory(new DefaultHttpDataSourceFactory(uid)).createMediaSource(MediaItem.fromUri(
                            Uri.parse(json.get("Stream").toString() + "?token=" + accountStored + "&chid=" + json.get("ID")
                                    + "&uid=" + uid)));
                else
                    mediaSources[i] = new ProgressiveMediaSource.Factory(new DefaultHttpDataSourceFactory(uid),
                            new DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES)).createMediaSource(MediaItem.fromUri(Uri.parse(json.get("Stream").toString() + "?token="
                            + accountStored + "&chid=" + json.get("ID") + "&uid=" + uid)));
                // Drops the last ten characters of the stream URL so the play and download
                // handlers can append "archive-start-duration" suffixes to the rest.
                channelsStreams[i] = json.get("Stream").toString().substring(0, json.get("Stream").toString().length() - 10);
            } catch (JSONException e) {
                // A malformed entry is skipped with its slots left null or zero, and the loop goes
                // on to the next one.
                e.printStackTrace();
                System.err.println("JSON Error");
            }
        }
        initCatchUpChannelsDialog(ChannelsList);
    }

    private void saveToDisk(ResponseBody body, String filename) {
        try {
            // Saves into the shared public Downloads directory under the name given to the task.
            File destinationFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);

            InputStream is = null;
            OutputStream os = null;

            try {
                is = body.byteStream();
                os = new FileOutputStream(destinationFile);

                // Copies in 4096-byte chunks and publishes bytes written so far together with the
                // total from contentLength, which is -1 when the length is unknown.
                byte data[] = new byte[4096];
                int count;
                int progress = 0;
                long fileSize = body.contentLength();

                Log.d(tag, "File Size=" + fileSize);

                while ((count = is.read(data)) != -1) {
                    os.write(data, 0, count);
                    progress += count;
                    Pair<Integer, Long> pairs = new Pair<>(progress, fileSize);
                    downloadTask.doProgress(pairs);
                    Log.d(tag, "Progress: " + progress + "/" + fileSize + " >>>> " + (float) progress / fileSize);
                }

                os.flush();

                Log.d(tag, destinationFile.getParent());
                // Completion marker: handleProgress treats a first value of 100 as done, shows the
                // success toast and sets the bar to 100 percent.
                Pair<Integer, Long> pairs = new Pair<>(100, 100L);
                downloadTask.doProgress(pairs);

            } catch (IOException e) {
                e.printStackTrace();
                Log.d(tag, "Failed to save the file!");
                downloadTask.progressDialog.cancel();
                // saveToDisk runs on the task's worker thread, so the toast is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CatchUpActivity.this.getApplicationContext(), getResources().getString(R.string.downloadfailed), Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                // Streams are closed in finally whether the copy finished or failed; a failure
                // while closing falls through to the outer catch.
                if (is != null) {
                    is.close();
                }

                if (os != null) {
                    os.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            downloadTask.progressDialog.cancel();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CatchUpActivity.this.getApplicationContext(), getResources().getString(R.string.downloadfailed), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Shows a progress dialog, writes the body through saveToDisk on a worker thread and dismisses
     * the dialog when done. Progress arrives as pairs of bytes written and total bytes.
     */
    private class DownloadFileTask extends AsyncTask<ResponseBody, Pair<Integer, Long>, String> {
        private ProgressDialog progressDialog;
        private String fileName;

        private DownloadFileTask(String fileNameTemp) {
            fileName = fileNameTemp;
        }

        /**
         * Only the first body is used; the null result only serves to trigger onPostExecute.
         */
        @Override
        protected String doInBackground(ResponseBody[] bodies) {
            saveToDisk(bodies[0], fileName);
            return null;
        }

        /**
         * Runs on the main thread. For example, 1048576 of 4194304 bytes gives (int)(0.25*100)=25
         * percent. When the total is not positive the bar is not moved, and a first value of -1 is
         * treated as failure.
         */
        protected void handleProgress(Pair<Integer, Long>... progress) {
            int currentProgress = 0;
            if (progress[0].first == 100) {
                currentProgress = 100;
                Toast.makeText(CatchUpActivity.this.getApplicationContext(), getResources().getString(R.string.filedownloadedsuccess), Toast.LENGTH_SHORT).show();
            }
            if (progress[0].second > 0) {
                currentProgress = (int) ((double) progress[0].first / progress[0].second * 100);
                progressDialog.setProgress(currentProgress);
            }
            if (progress[0].first == -1) {
                Toast.makeText(CatchUpActivity.this.getApplicationContext(), getResources().getString(R.string.downloadfailed), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Public wrapper, because publishProgress is protected and saveToDisk in the outer class
         * needs to report progress.
         */
        public void doProgress(Pair<Integer, Long> progressDetails) {
            publishProgress(progressDetails);
        }

        /**
         * Dismisses the progress dialog whatever the result.
         */
        protected void handleResult(String result) {
            progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Pair<Integer, Long>... values) {
            handleProgress(values);
        }

        @Override
        protected void onPostExecute(String s) {
            handleResult(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Back or an outside touch cannot close the dialog; only its button cancels the task,
            // and that button gets focus.
            progressDialog = new ProgressDialog(CatchUpActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.downloading) + "\n" + fileName);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel(true) also interrupts the task's worker thread.
                            downloadTask.cancel(true);
                        }
                    });
            progressDialog.show();
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        }
    }

    /**
     * Joins the picked day, month and year into text, then writes it with a short month name into
     * the start or end label. It then opens a 24-hour time picker preset to the hour and minute
     * from onCreate. monthOfYear from DatePicker is zero-based, hence the +1. Any exception is
     * swallowed, and the steps after it are skipped.
     */
    private void setCatchUpDate(String whatIsIt, int year, int monthOfYear, int dayOfMonth) {
        String date;
        try {
            date = String.valueOf(dayOfMonth) + "/" + String.valueOf(monthOfYear + 1) + "/" + String.valueOf(year);
            Date d = new SimpleDateFormat("dd/MM/yyyy").parse(date);
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy");
            if (whatIsIt.equals("start")) {
                catchupStartText.setText(fmt.format(d));
            } else {
                catchupEndText.setText(fmt.format(d));
            }
            TimePickerDialog dialog = new TimePickerDialog(this, AlertDialog.THEME_TRADITIONAL, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int h, int m) {
                    setCatchUpTime(whatIsIt, h, m);
                }
            }, hour, minute, true);
            dialog.setTitle(whatIsIt.toUpperCase() + " " + getResources().getString(R.string.time));
            dialog.show();
            hideSystemUi();
        } catch (Exception e) {

        }
    }

    /**
     * Opens a date picker preset to today's date from onCreate, with the calendar view hidden. The
     * chosen date flows into setCatchUpDate and then setCatchUpTime under the same "start" or
     * "end" key.
     */
    private void setCatchUpDateTime(final String whatIsIt) {
        DatePickerDialog dialog = new DatePickerDialog(this, AlertDialog.THEME_TRADITIONAL, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int yearIn, int monthOfYear, int dayOfMonth) {
                setCatchUpDate(whatIsIt, yearIn, monthOfYear, dayOfMonth);
            }
        }, year, month, day);
        dialog.onDateChanged(dialog.getDatePicker(), year, month, day);
        dialog.setTitle(whatIsIt.toUpperCase() + " " + getResources().getString(R.string.date));
        dialog.getDatePicker().setCalendarViewShown(false);
        dialog.show();
        hideSystemUi();
    }

    /**
     * Appends " - h:m" to the date label text and parses the whole string as "dd/MMM/yyyy -
     * HH:mm". For 9 and 5 the suffix is " - 9:5", which the lenient parser still reads as 09:05.
     */
    private void setCatchUpTime(String whatIsIt, int h, int m) {
        try {
            String timeString = String.valueOf(h) + ":" + String.valueOf(m);
            timeFormat = new SimpleDateFormat("HH:mm");
            time = new Time(timeFormat.parse(timeString).getTime());
            String timeSuffix = " - " + String.valueOf(h) + ":" + String.valueOf(m);
            if (whatIsIt.equals("start")) {
                dateString = catchupStartText.getText() + timeSuffix;
            } else {
                dateString = catchupEndText.getText() + timeSuffix;
            }
            // Milliseconds divided by 1000 give Unix seconds, read in the device's default time
            // zone.
            unixTime = new SimpleDateFormat("dd/MMM/yyyy - HH:mm").parse(dateString).getTime() / 1000;
        } catch (Exception e) {

        }
        // This runs even if parsing threw, in which case the previous dateString and unixTime are
        // applied to this side.
        if (whatIsIt.equals("start")) {
            catchupStartText.setText(dateString);
            start = unixTime;
        } else {
            catchupEndText.setText(dateString);
            end = unixTime;
        }
        // Zero or negative when end is not after start or while one side is still 0; the play
        // button refuses such windows.
        duration = end - start;
        hideSystemUi();
    }

    /**
     * channelNumber must be a valid list position, since it indexes ChannelsList here and
     * channelsStreams in the button handlers.
     */
    private void setChannelTitle(int channelNumber) {
        catchupChannelText.setText(ChannelsList[channelNumber]);
        selectedChannelNumber = channelNumber;
    }

    /**
     * Posts the fetch to the current thread's Handler, so when called from onCreate it runs on the
     * main thread after onCreate returns. The thread policy is relaxed there so network access is
     * allowed on that thread.
     */
    public void getCatchUpChannelsArray(final String url) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    StrictMode.ThreadPolicy policy = new
                            StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    URL url1 = new URL(url);
                    HttpURLConnection httpConn = (HttpURLConnection) url1.openConnection();
                    httpConn.setRequestMethod("GET");
                    httpConn.setReadTimeout(10000);
                    httpConn.setConnectTimeout(15000);
                    httpConn.setDoOutput(true);
                    httpConn.connect();

                    // The body is read through url1.openStream(), which opens its own connection;
                    // the timeouts above are set on httpConn.
                    BufferedReader in = new BufferedReader(new InputStreamReader(url1.openStream()));
                    String inputLine;
                    StringBuilder jsonString = new StringBuilder();
                    while ((inputLine = in.readLine()) != null)
                        jsonString.append(inputLine + "\n");

                    in.close();
                    // The response must be a top-level JSON array; it replaces channelsArray and
                    // rebuilds every channel array and the dialog.
                    channelsArray = new JSONArray(jsonString.toString());
                    initCatchUpChannelsList();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("JSON TIMEOUT");
                    builder.setCancelable(false);
                    builder.setTitle(getResources().getString(R.string.notconnected));
                    builder.setMessage(getResources().getString(R.string.failedtoconnectserver));
                    builder.setPositiveButton(getResources().getString(R.string.retry),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    getCatchUpChannelsArray(url);
                                }
                            });
                    builder.create().show();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catchup);
        mContentView = findViewById(R.id.catchup_main);
        hideSystemUi();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ///initADS
        DatabaseInitializer.updateCatchUpMenuADs(AppDatabase.getAppDatabase(this), this);
        prefs = getSharedPreferences(PlayerActivity.prefsName, MODE_PRIVATE);
        // The account hash defaults to "0" and the device uid to null when they are not stored;
        // both go into stream and API URLs.
        accountStored = prefs.getString("account_hash", "0");
        uid = prefs.getString("dev_uid", null);
        calendar = Calendar.getInstance();
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // Moves the calendar three days ahead for maxDate and then six days back, so minDate is
        // three days before now.
        calendar.add(Calendar.DAY_OF_MONTH, 3);
        maxDate = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, -6);
        minDate = calendar.getTimeInMillis();
        catchupChannelText = findViewById(R.id.catchup_channelselectedtitle);
        catchupStartText = findViewById(R.id.catchup_starttext);
        catchupEndText = findViewById(R.id.catchup_endtext);
        // Starts the channel list fetch; the channel dialog is created only when it completes.
        getCatchUpChannelsArray(PlayerActivity.clientapiURL + "getcatchupchannels.php");
        catchupChannelsListButton = findViewById(R.id.catchupChannelsListButton);
        catchupChannelsListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CatchUpChannelsListDialog.show();
                hideSystemUi();
            }
        });
        catchupStartButton = findViewById(R.id.catchupStartButton);
        catchupStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCatchUpDateTime("start");
            }
        });
        catchupEndButton = findViewById(R.id.catchupEndButton);
        catchupEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCatchUpDateTime("end");
            }
        });
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long timeNow = new Date().getTime() / 1000;
                // start + duration equals end, so the window must end by now and start within the
                // last 604800 seconds (seven days). A positive duration then opens the player; for
                // start 1000 and duration 3600 the URL is the channel base plus
                // "archive-1000-3600.m3u8".
                if (start + duration > timeNow)
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.youcannotwatchinfuture), Toast.LENGTH_LONG).show();
                else if (start < timeNow - 604800)
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.youcanwatch7daysonly), Toast.LENGTH_LONG).show();
                else if (duration > 0)
                    startActivity(new Intent(CatchUpActivity.this, CatchUpPlayerActivity.class).putExtra("stream", channelsStreams[selectedChannelNumber] + "archive-" + start + "-" + duration + ".m3u8"));
                else
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongstartend), Toast.LENGTH_LONG).show();
            }
        });
        FloatingActionButton fabDOWN = findViewById(R.id.fabdown);
        fabDOWN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same window as playback, but requested as an MP4 with ignore_gaps=true, relative
                // to the channel's base URL.
                String BaseURL = channelsStreams[selectedChannelNumber];
                String ArchiveURL = "archive-" + start + "-" + duration + ".mp4?ignore_gaps=true";
                // Each non-word character in the channel, start and end labels becomes an
                // underscore, so "12     News" becomes "12_____News". The " - " joining start and
                // end stays as it is.
                String ArchiveName = catchupChannelText.getText().toString().replaceAll("[\\W]", "_") + "-CatchUP-" + catchupStartText.getText().toString().replaceAll("[\\W]", "_") + " - " + catchupEndText.getText().toString().replaceAll("[\\W]", "_") + ".mp4";
                try {
                    downloadFile(BaseURL, ArchiveURL, ArchiveName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the full-screen flags when the user returns to the activity.
        hideSystemUi();
    }
}
