/*
 * Runs the app's start-up sequence before handing over to PlayerActivity: runtime permissions, a
 * language choice, a wait for a network, an update check against the client API, an SNTP check of
 * the device clock, and then account authentication. Each stage is started from the previous
 * stage's callback, mostly AsyncTask results and dialog buttons, in the order checkConnection,
 * checkUpdate, checkDateTime, checkAuth, authenticate, tryAuth, launchPlayer. When the stored
 * masterslave flag is set, the device first announces itself to a master on the local network with
 * UDP broadcasts on port 56789, and the hash in the master's answer joins the auth query. Shared
 * preferences under PlayerActivity.prefsName keep the account code, device id, MAC, language and
 * master/slave flag across runs.
 */
package com.daldanix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daldanix.localDB.AppDatabase;
import com.daldanix.localDB.DatabaseInitializer;
import com.daldanix.network.SntpClient;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class SplashScreen extends Activity {

    /**
     * Kept so that anonymous listeners and tasks can pass the activity where a Context or Activity
     * is needed.
     */
    SplashScreen activity=this;
    private IntentFilter intentFilter;
    /**
     * A receiver is registered only while its field is non-null, and the field is set back to null
     * once the receiver is unregistered, so the null check tells whether it is still live;
     * onDestroy relies on that.
     */
    private BroadcastReceiver connectivityReceiver=null,onComplete=null;
    private QRCodeReaderView qrCodeReaderView;
    /**
     * urlString and updateurlString stay in fields between attempts because the retry path
     * rewrites them in place and later restores them; slaves carries the server's slave list on to
     * PlayerActivity.
     */
    private String urlString="",updateurlString="",slaves="";
    private int rid=0;
    private Toast toast;
    /**
     * Holds the failAuthRunnable posted by authMaster; CheckAuthTask removes it as soon as any
     * auth answer comes back, so the master-failure dialog appears only if nothing returns within
     * 5 s.
     */
    private Handler timeoutHandler =new Handler();
    private Runnable failAuthRunnable;

    int appVersionCode=BuildConfig.VERSION_CODE;
    String appVersionName=BuildConfig.VERSION_NAME;
    private String accountStored;
    private AlertDialog netdialog=null;
    /**
     * afirsttime and ufirsttime choose between the first request and the single fallback retry of
     * the auth and update calls; infoadded makes authenticate load the device id and MAC only once
     * for this activity instance.
     */
    private boolean afirsttime=true,ufirsttime=true,infoadded=false;
    private ProgressBar spinner;
    /**
     * slave stays "0" until a QR code is scanned; uid and mac are filled by authenticate, from
     * preferences or generated once.
     */
    private String slave="0",uid,mac;
    private JSONArray authArray;
    /**
     * Set from a master's broadcast answer and sent as the ms parameter; it stays empty when no
     * master has answered.
     */
    private String authhash="";
    private String TAG="LOGGG";
    private SharedPreferences sprefs;
    private SharedPreferences.Editor seditor;
    /**
     * Listening socket that ReceiveTask binds to port 56789; it is shared with the task and closed
     * in onDestroy.
     */
    private DatagramSocket socket =null;
    private ReceiveTask receive=null;
    private JSONArray updateArray;
    /**
     * dtHandler and runnableDT re-run checkDateTime every 5 s while the clock is out of range; the
     * pending run is removed once the clock is accepted, on return from date settings, and on
     * destroy.
     */
    private Handler dtHandler= new Handler();
    private Runnable runnableDT = new Runnable() {
        public void run() {
            checkDateTime();
        }
    };
    private AlertDialog alertDialogDT=null;
    /**
     * Delay in milliseconds before launchPlayer starts PlayerActivity.
     */
    private static int SPLASH_TIME_OUT = 2000;

    /**
     * selfregister comes from the update answer and decides whether a device with no account code
     * is offered self-registration; selfRegisterMode and resendEmail are sent as sr and re and are
     * reset to 0 by every checkAuth.
     */
    private boolean selfregister=false;
    private int selfRegisterMode=0,resendEmail=0;
    private boolean doubleBackToExitPressedOnce=false;

    // Listens for the master's UDP broadcast answer and returns its hash
    class ReceiveTask extends AsyncTask {
        /**
         * Loops until the task is cancelled. The socket is created once, with address reuse and
         * broadcast enabled, and bound to 56789; then each datagram is read into a 15000-byte
         * buffer. Packets from this device's own IPv4 address are skipped. Any exception,
         * including one from a packet too short for the substrings below, waits 5 s and re-enters
         * the outer loop with the same socket.
         */
        protected String waitForMasterBroadcast(Void... params) {
            try {
                while(!isCancelled()) {
                    try {
                        if(socket ==null){
                            try{
                                socket = new DatagramSocket(null);
                                socket.setReuseAddress(true);
                                socket.setBroadcast(true);
                                socket.bind(new InetSocketAddress(56789));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            socket.setBroadcast(true);
                        }
                        byte[] buffer = new byte[15000];
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        while(true) {
                            // Blocks until a datagram arrives; closing the socket in onDestroy
                            // ends the wait with an exception.
                            socket.receive(packet);
                            String message=new String(packet.getData()).trim();
                            String senderIp = packet.getAddress().getHostAddress();
                            if(!getAddress().equals(senderIp)){
                                // Message layout, as built by authMaster: 128 hex characters of
                                // hash512(prefsName), one role character at index 128, 128 hex
                                // characters of a hash at 129 to 256, then the auth flag from 257.
                                // Only an answer with role "M" and flag "A" ends the wait, and its
                                // hash is kept in authhash.
                                if(message.substring(0,128).equals(hash512(PlayerActivity.prefsName))){
                                    authhash=message.substring(129,257);
                                    String masterslave=message.substring(128,129);
                                    String auth=message.substring(257);
                                    if(masterslave.equals("M") && auth.equals("A")){
                                        // Persisting the flag makes later starts go through
                                        // authMaster from checkAuth.
                                        seditor.putBoolean("masterslave", true);
                                        seditor.commit();
                                        return authhash;
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        try {
                            Thread.sleep(5000);
                        }catch (InterruptedException ei){
                            ei.printStackTrace();
                        }
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return null;
        }
        /**
         * Runs on the main thread. A null result means the loop ended by cancellation, so nothing
         * happens; a master answer resets afirsttime so that authenticate starts from the primary
         * URL and sends the new authhash.
         */
        protected void handleMasterHash(String mh){
            if (mh != null){
                afirsttime=true;
                authenticate();
            }
        }
        @Override
        protected Object doInBackground(Object... params) {
            // The cast holds because authMaster passes a Void[] array to executeOnExecutor.
            return waitForMasterBroadcast((Void[])params);
        }
        @Override
        protected void onPostExecute(Object mh) {
            handleMasterHash((String) mh);
        }
    }


    /**
     * Starts the master listener, broadcasts this device's request in the layout the listener
     * parses but with role "S", and arms a 5 s timer that opens the failure dialog unless a
     * CheckAuthTask answer removes it first.
     */
    private void authMaster(){
        // One listener at a time: a retry sends again while the running one keeps listening
        if (receive==null || receive.getStatus()==AsyncTask.Status.FINISHED) {
            receive = new ReceiveTask();
            receive.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[]{null});
        }
        // Each hash512 result is 128 hex characters, so this message is 128 + 1 + 128 + 1 = 258
        // characters long.
        String masterauth = hash512(PlayerActivity.prefsName)+"S"+hash512(accountStored)+"A";
        sendMessage(masterauth,null);
        failAuthRunnable=new Runnable() {
            @Override
            public void run() {
                failToAuthMaster();
            }
        };
        timeoutHandler.postDelayed(failAuthRunnable, 5000);
    }

    @SuppressLint("StaticFieldLeak")
    private void checkDateTime(){
        final SntpClient sntpClient= new SntpClient();
        new AsyncTask(){
            @Override
            protected Boolean doInBackground(Object[] params) {
                // new Void[0] is passed at the call site, so this cast holds.
                return fetchNtpTime((Void[])params);
            }
            @Override
            protected void onPostExecute(Object o) {
                handleNtpResult((Boolean) o);
            }
            protected Boolean fetchNtpTime(Void... params) {
                return sntpClient.requestTime(PlayerActivity.ntpURL, 5000);
            }
            protected void handleNtpResult(Boolean result) {
                if (result) {
                    Date ntpDate=new Date(sntpClient.getNtpTime());
                    Date deviceTime = new Date();
                    System.out.println(ntpDate);
                    DateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
                    System.out.println("NTP : " + df.format(ntpDate));
                    System.out.println("Device : " + df.format(deviceTime));
                    // Positive when the device clock is behind. Example: NTP at 12:00 and device
                    // at 10:00 gives 7,200,000 ms, well inside the limit; a device a full day
                    // behind gives 86,400,000 ms, just outside it.
                    long diff=ntpDate.getTime()-deviceTime.getTime();
                    if(diff <= 86000000 && diff >= -86000000){
                        if(alertDialogDT!=null){alertDialogDT.dismiss();}
                        dtHandler.removeCallbacks(runnableDT);
                        checkAuth();
                    }else{
                        // Only one dialog is shown at a time while the 5 s retries keep running
                        // behind it.
                        if(alertDialogDT==null || !alertDialogDT.isShowing()){
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(SplashScreen.this);
                            builder1.setTitle("Error Device Date & Time");
                            builder1.setMessage("Please go to settings and fix device date and time to start the app.");
                            builder1.setPositiveButton(
                                    getResources().getString(R.string.btn_settings_txt),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            // Request code 99 brings the user back through
                                            // onActivityResult, which checks the clock again.
                                            startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS),99);
                                        }
                                    }
                            );
                            builder1.setNegativeButton(
                                    getResources().getString(R.string.menu_Quit),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }
                            );
                            alertDialogDT = builder1.create();
                            alertDialogDT.show();
                        }
                        dtHandler.postDelayed(runnableDT, 5000);
                    }
                } else {
                    // When the NTP request fails, start-up goes on to checkAuth after only a
                    // toast, so an unreachable time server does not block the app.
                    Toast.makeText(getApplicationContext(), "Error Device Date & Time", Toast.LENGTH_LONG).show();
                    checkAuth();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Prompts for an account code. OK saves it and re-enters checkAuth, which now finds it and
     * authenticates; the neutral button saves it and goes through the camera permission check to
     * the QR scanner; cancel closes the activity.
     */
    private void askAccountCode() {
        AlertDialog.Builder builder2= new AlertDialog.Builder(SplashScreen.this);
        builder2.setTitle(getResources().getString(R.string.enteraccountcode));
        // Set up the input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder2.setView(input);
        // Set up the buttons
        builder2.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                accountStored = input.getText().toString();
                seditor.putString("account_hash", accountStored);
                seditor.commit();
                afirsttime = true;
                checkAuth();
            }
        });
        builder2.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        builder2.setNeutralButton(getResources().getString(R.string.connectasslave),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                accountStored = input.getText().toString();
                seditor.putString("account_hash", accountStored);
                seditor.commit();
                afirsttime = true;
                dialog.cancel();
                checkSlave();
            }
        });
        builder2.show();

    }

    /**
     * On API 23 and later, a missing camera permission is requested with code 2, and
     * onRequestPermissionsResult goes on to scanMaster once it is granted; older versions scan
     * straight away.
     */
    private void checkSlave() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},2);
            }else {
                scanMaster();
            }
        }else{
            scanMaster();
        }
    }

    /**
     * Shows a dialog that hosts a QRCodeReaderView on the back camera. Decoded text becomes the
     * slave value and authentication starts at once. The dialog's only button backs out to an
     * account-code prompt with the same three choices as askAccountCode.
     */
    private void scanMaster() {
        AlertDialog.Builder builderScan= new AlertDialog.Builder(SplashScreen.this);
        builderScan.setTitle(getResources().getString(R.string.slavescanqr));
        final View scanView = LayoutInflater.from(activity)
                .inflate(R.layout.qrscanner, null);
        builderScan.setView(scanView);
        builderScan.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AlertDialog.Builder builder2= new AlertDialog.Builder(SplashScreen.this);
                builder2.setTitle(getResources().getString(R.string.enteraccountcode));
                // Set up the input
                final EditText input = new EditText(activity);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder2.setView(input);
                // Set up the buttons
                builder2.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        accountStored = input.getText().toString();
                        seditor.putString("account_hash", accountStored);
                        seditor.commit();
                        afirsttime = true;
                        checkAuth();
                    }
                });
                builder2.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
                builder2.setNeutralButton(getResources().getString(R.string.connectasslave),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        accountStored = input.getText().toString();
                        seditor.putString("account_hash", accountStored);
                        seditor.commit();
                        afirsttime = true;
                        dialog.cancel();
                        checkSlave();
                    }
                });
                builder2.show();
            }
        });
        final AlertDialog scanDialog=builderScan.create();
        // Init QRCodeReaderView
        qrCodeReaderView = scanView.findViewById(R.id.qrdecoderview);
        qrCodeReaderView.setOnQRCodeReadListener(new QRCodeReaderView.OnQRCodeReadListener() {

            @Override
            public void onQRCodeRead(String text, PointF[] points) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.authslave) + " ...", Toast.LENGTH_SHORT).show();
                // The scanned text is sent URL-encoded as the s parameter of checkauth.
                slave=text;
                authenticate();
                scanDialog.dismiss();
            }
        });
        qrCodeReaderView.setQRDecodingEnabled(true);
        qrCodeReaderView.setAutofocusInterval(2000L);
        qrCodeReaderView.setBackCamera();
        scanDialog.show();

    }

    /**
     * Builds the checkauth.php query from the stored account, device id, MAC, slave value,
     * language, master hash and the self-registration flags, and runs it in a CheckAuthTask whose
     * answer goes to tryAuth. The device id and MAC are read from preferences when present,
     * otherwise generated and stored, so they stay the same across runs.
     */
    private void authenticate() {
        if (afirsttime && !infoadded) {
            String duid = sprefs.getString("dev_uid", null);
            if (duid != null) {
                uid = duid;
            } else {
                uid= new DeviceUuidFactory(activity).getDeviceUuid().toString();
                seditor.putString("dev_uid",uid);
                seditor.commit();
            }

            String dmac = sprefs.getString("dev_mac", null);
            if (dmac != null) {
                mac = dmac;
            } else {
                mac = getMacAddr();
                seditor.putString("dev_mac",mac);
                seditor.commit();
            }

            infoadded = true;
        }
        String defaultLanguage=sprefs.getString("app_language","en");
        // Only the account and slave values are URL-encoded; the others are appended as they are.
        // urlString is a field because the retry in CheckAuthTask edits it.
        urlString = PlayerActivity.clientapiURL +"checkauth.php?ac=" +
                Uri.encode(accountStored) + "&u="+uid+ "&m="+mac +"&s=" + Uri.encode(slave) + "&l=" + defaultLanguage + "&ms=" + authhash + "&sr=" + selfRegisterMode + "&re=" + resendEmail;
        CheckAuthTask task = new CheckAuthTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{urlString});
    }

    /**
     * Asks for an e-mail address, stores it under account_hash and sends a checkauth request with
     * sr=1, so tryAuth shows the registration result instead of launching the player. Back returns
     * to checkAuth without saving the entry.
     */
    private void selfregistration() {
        AlertDialog.Builder builderE= new AlertDialog.Builder(this);
        builderE.setTitle(getResources().getString(R.string.enteremailaddress));
        // Set up the input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builderE.setView(input);
        // Set up the buttons
        builderE.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                accountStored = input.getText().toString();
                seditor.putString("account_hash", accountStored);
                seditor.commit();
                afirsttime = true;
                selfRegisterMode=1;
                authenticate();
            }
        });
        builderE.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        builderE.setNeutralButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                checkAuth();
            }
        });
        builderE.show();
    }

    /**
     * Shown when the 5 s timer from authMaster fires. The field is prefilled with the account
     * code. Retry saves any edit and broadcasts again; cancel clears the masterslave flag, so the
     * next start authenticates directly, and then closes; the Wi-Fi button opens settings and
     * re-runs the connection check.
     */
    private void failToAuthMaster(){
        AlertDialog.Builder builderM= new AlertDialog.Builder(SplashScreen.this);
        builderM.setTitle(getResources().getString(R.string.failedtoauthtomaster));
        builderM.setMessage(getResources().getString(R.string.masteronline));
        final EditText inputM = new EditText(SplashScreen.this);
        inputM.setInputType(InputType.TYPE_CLASS_TEXT);
        builderM.setView(inputM);
        inputM.setText(accountStored);
        // Set up the buttons
        builderM.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                accountStored = inputM.getText().toString();
                seditor.putString("account_hash", accountStored);
                seditor.commit();
                authMaster();
            }
        });
        builderM.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                seditor.putBoolean("masterslave", false);
                seditor.commit();
                finish();
            }
        });
        builderM.setNeutralButton(getResources().getString(R.string.wifisettings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                checkConnection();
            }
        });
        AlertDialog dialogM=builderM.show();
        dialogM.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();

    }

    /**
     * Entry point for authentication, re-entered by many retry buttons; it reloads preferences and
     * resets the self-registration flags each time. With a stored account it goes to authMaster
     * when the masterslave flag is set, else to authenticate. Without one it offers
     * self-registration only when the update answer enabled it, and otherwise asks for an account
     * code.
     */
    public void checkAuth() {
        sprefs=getSharedPreferences(PlayerActivity.prefsName,Context.MODE_PRIVATE);
        seditor=sprefs.edit();
        selfRegisterMode=0;
        resendEmail=0;
        accountStored = sprefs.getString("account_hash", null);
        if (accountStored != null) {
            if(sprefs.getBoolean("masterslave",false)){
                authMaster();
            }else{
                authenticate();
            }
        }else{
            if(selfregister) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
                builder.setTitle(getResources().getString(R.string.welcometo) + " " + getResources().getString(R.string.app_name));
                builder.setNegativeButton(getResources().getString(R.string.accountcode), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askAccountCode();
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.selfregistration), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selfregistration();
                    }
                });
                builder.show();
            }else{
                askAccountCode();
            }
        }
    }

    /**
     * Reads the checkauth answer, a JSON array whose first object carries the result. In normal
     * mode, authenticated "1" stores the expiry, the optional slaves and rid, and launches the
     * player; "-3" shows the self-registration state with an optional resend; any other value
     * shows a failure dialog. In self-registration mode the server message is shown with buttons
     * chosen by its failed and continue flags.
     */
    private void tryAuth(String response){
        AlertDialog.Builder builder= new AlertDialog.Builder(SplashScreen.this);
        final EditText input = new EditText(SplashScreen.this);
        try {
            authArray= new JSONArray(response);
            if(selfRegisterMode==0) {
                if (authArray.getJSONObject(0).getString("authenticated").equals("1")) {
                    seditor.putString("account_expiry", authArray.getJSONObject(0).getString("account_expiry"));
                    seditor.commit();
                    try {
                        slaves = authArray.getJSONObject(0).getString("slaves");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        slaves = "";
                    }
                    try {
                        // rid is optional; when it is missing, the stored value is left as it was.
                        seditor.putInt("rid", authArray.getJSONObject(0).getInt("rid"));
                        seditor.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    launchPlayer();
                } else {
                    builder.setMessage(authArray.getJSONObject(0).getString("message"));
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);
                    input.setText(accountStored);
                    builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            accountStored = input.getText().toString();
                            seditor.putString("account_hash", accountStored);
                            seditor.commit();
                            afirsttime = true;
                            checkAuth();
                        }
                    });
                    // The retry button above is shared by both failure cases; this branch only
                    // adds the title, cancel and the optional resend button.
                    if (authArray.getJSONObject(0).getString("authenticated").equals("-3")) {
                        builder.setTitle(getResources().getString(R.string.selfregistration));
                        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                finish();
                            }
                        });
                        try {
                            // A missing resendemail key throws and is caught, so the dialog simply
                            // has no resend button.
                            if (authArray.getJSONObject(0).getString("resendemail").equals("1")) {
                                builder.setNeutralButton(getResources().getString(R.string.resendemail), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Resend goes out as a normal auth request with re=1.
                                        resendEmail = 1;
                                        selfRegisterMode = 0;
                                        afirsttime = true;
                                        authenticate();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        builder.setTitle(getResources().getString(R.string.failedtoauthac));
                        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                finish();
                            }
                        });
                        builder.setNeutralButton(getResources().getString(R.string.connectasslave), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                accountStored = input.getText().toString();
                                seditor.putString("account_hash", accountStored);
                                seditor.commit();
                                afirsttime = true;
                                dialog.cancel();
                                checkSlave();
                            }
                        });
                    }
                    builder.show();
                }
            }else{
                // Result of a self registration request
                builder.setTitle(getResources().getString(R.string.selfregistration));
                builder.setMessage(authArray.getJSONObject(0).getString("message"));
                builder.setPositiveButton(getResources().getString(R.string.menu_Quit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
                // getBoolean throws when a key is absent, so a missing failed key also skips the
                // continue check. When both are true, OK replaces Back because both use the
                // negative slot.
                try {
                    if (authArray.getJSONObject(0).getBoolean("failed")) {
                        builder.setNegativeButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                checkAuth();
                            }
                        });
                    }
                    if (authArray.getJSONObject(0).getBoolean("continue")) {
                        builder.setNegativeButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Leaving self-registration mode makes the next answer go through
                                // the normal branch.
                                selfRegisterMode = 0;
                                authenticate();
                            }
                        });
                    }
                }catch (Exception e){e.printStackTrace();}
                builder.show();
            }
        }catch (JSONException e) {
            e.printStackTrace();
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.notauth));
            builder.setMessage(getResources().getString(R.string.failedtoauthserver));
            builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    afirsttime = true;
                    checkAuth();
                }
            });
            builder.setNeutralButton(getResources().getString(R.string.wifisettings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    checkConnection();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.accountcode), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    builder.setTitle(getResources().getString(R.string.failedtoauthac));
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);
                    input.setText(accountStored);
                    builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            accountStored = input.getText().toString();
                            seditor.putString("account_hash", accountStored);
                            seditor.commit();
                            afirsttime = true;
                            checkAuth();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    builder.setNeutralButton(getResources().getString(R.string.connectasslave), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            accountStored = input.getText().toString();
                            seditor.putString("account_hash", accountStored);
                            seditor.commit();
                            afirsttime = true;
                            dialog.cancel();
                            checkSlave();
                        }
                    });
                    builder.show();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Runs one GET for checkauth with OkHttp on a pool thread; a non-2xx status or an IO error
     * yields null.
     */
    private class CheckAuthTask extends AsyncTask {
        protected String requestAuthInfo(String... urls) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(urls[0])
                    .build();
            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    // body().string() reads the whole body and closes the response.
                    return response.body().string();
                }
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        /**
         * Runs on the main thread and first cancels the master-failure timer. On the first null
         * answer the URL is rewritten to the fallback host and tried once more. A second null
         * restores the URL and passes "{}" to tryAuth, which shows the server-failure dialog.
         */
        protected void handleAuthResponse(String response){
            timeoutHandler.removeCallbacks(failAuthRunnable);
            if(response==null){
                if(afirsttime){
                    StringBuilder sb = new StringBuilder(urlString);
                    // On the same string, ".ddns" goes in at index 18, then "1" at index 28 of the
                    // lengthened string. The restore below undoes this in reverse order:
                    // deleteCharAt(28) removes the "1", then delete(18, 23) removes the five
                    // characters of ".ddns". These fixed offsets fit only while the prefix taken
                    // from PlayerActivity.clientapiURL keeps its length.
                    sb.insert(18, ".ddns");
                    sb.insert(28, "1");
                    urlString = sb.toString();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.authenticating) + " ... ...", Toast.LENGTH_SHORT).show();
                    afirsttime = false;
                    CheckAuthTask task = new CheckAuthTask();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{urlString});
                }else{
                    StringBuilder sb = new StringBuilder(urlString);
                    sb.deleteCharAt(28);
                    sb.delete(18, 23);
                    urlString = sb.toString();
                    tryAuth("{}");
                }
            }else{
                tryAuth(response);
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            // checkAuth-side callers pass a String[], so this cast holds.
            return requestAuthInfo((String[]) params);
        }
        @Override
        protected void onPostExecute(Object response) {
            handleAuthResponse((String) response);
        }
    }

    /**
     * Builds the checkupdate.php URL only on the first attempt, with the account, the screen
     * diagonal in inches, the mobile flavor and the language, so a retry keeps the fallback host
     * that CheckUpdateTask wrote into updateurlString.
     */
    private void checkUpdate() {
        String defaultLanguage=sprefs.getString("app_language","en");
        if(ufirsttime){
            updateurlString = PlayerActivity.clientapiURL +"checkupdate.php?ac=" +
                    Uri.encode(accountStored) + "&d="+getDisplaySize()+"&flavor=mobile"+"&l="+
                    defaultLanguage;
        }
        CheckUpdateTask task = new CheckUpdateTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{updateurlString});
    }

    /**
     * Follows the same request and fallback pattern as CheckAuthTask, but two failures are not
     * fatal: the URL is restored and start-up continues with checkDateTime. Any answer goes to
     * tryUpdate.
     */
    private class CheckUpdateTask extends AsyncTask {

        protected String requestUpdateInfo(String... urls) {
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(urls[0])
                    .build();

            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                }
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void handleUpdateResponse(String response){
            if(response==null){
                if(ufirsttime){
                    StringBuilder sb = new StringBuilder(updateurlString);
                    sb.insert(18, ".ddns");
                    sb.insert(28, "1");
                    updateurlString = sb.toString();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkingforupdate) + " ... ...", Toast.LENGTH_SHORT).show();
                    ufirsttime = false;
                    CheckUpdateTask task = new CheckUpdateTask();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{updateurlString});
                }else{
                    StringBuilder sb = new StringBuilder(updateurlString);
                    sb.deleteCharAt(28);
                    sb.delete(18, 23);
                    updateurlString = sb.toString();
                    // Resets the auth retry flag so that the later auth request starts from the
                    // primary URL.
                    afirsttime=true;
                    checkDateTime();
                }
            }else{
                tryUpdate(response);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestUpdateInfo((String[]) params);
        }

        @Override
        protected void onPostExecute(Object response) {
            handleUpdateResponse((String) response);
        }
    }

    /**
     * Opens this app's system settings page so that a refused permission can be granted by hand,
     * then closes the splash; quit just closes it.
     */
    private void showPermissionsSettingDialog() {
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.permissionsfailedgotosettings));
        builder.setPositiveButton(getResources().getString(R.string.menu_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                getApplicationContext().startActivity(i);
                finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.menu_Quit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        builder.show();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Downloads the APK named by updateUrl into the public Downloads folder as update.apk through
     * DownloadManager, replacing any earlier file. When a download-complete broadcast arrives, the
     * file must carry this app's package name and signatures before an install intent is started;
     * otherwise it is deleted. Either way the receiver unregisters itself and the activity
     * finishes.
     */
    private void updateApp() {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.updating)+" ...", Toast.LENGTH_LONG).show();
        String url = null;
        try {
            url = updateArray.getJSONObject(0).getString("updateUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StrictMode.ThreadPolicy policy = new
                StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Allows the file checks and deletes below to run on the main thread.
        StrictMode.setThreadPolicy(policy);
        String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
        String fileName = "update.apk";
        destination += fileName;
        final Uri destUri = Uri.parse("file://" + destination);
        //Delete update file if exists
        File file1 = new File(destination);
        if (file1.exists())
            file1.delete();
        //set downloadmanager
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        try {
            request.setDescription(getResources().getString(R.string.updateversion)+updateArray.getJSONObject(0).getString("versionName"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.setTitle(getResources().getString(R.string.app_name));
        //set destination
        request.setDestinationUri(destUri);
        // get download service and enqueue file
        final DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        final long downloadId = manager.enqueue(request);
        //set BroadcastReceiver to install app when .apk is downloaded
        onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                // The APK is checked before the installer opens; a mismatch deletes it and ends
                // with a failure toast.
                if (!hasMatchingSignature(destUri.getPath())) {
                    File downloaded = new File(destUri.getPath());
                    if (downloaded.exists())
                        downloaded.delete();
                    Toast.makeText(getApplicationContext(), "Update failed", Toast.LENGTH_LONG).show();
                    unregisterReceiver(this);
                    onComplete = null;
                    finish();
                    return;
                }
                Intent install = new Intent(Intent.ACTION_VIEW);
                // The MIME type comes from DownloadManager for this download's id.
                install.setDataAndType(destUri,manager.getMimeTypeForDownloadedFile(downloadId));
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(install);
                unregisterReceiver(this);
                onComplete = null;
                finish();
            }
        };
        //register receiver for when .apk download is complete
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    /**
     * Accepts the archive only when it parses, declares this app's package name and has exactly
     * the installed app's signatures: the same count, each one present. Any exception counts as a
     * mismatch.
     */
    private boolean hasMatchingSignature(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && installed.signatures.length == archive.signatures.length
                    && Arrays.asList(installed.signatures).containsAll(Arrays.asList(archive.signatures));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the first object of the checkupdate answer. A versionCode above
     * BuildConfig.VERSION_CODE installs at once when force is true and otherwise offers update now
     * or later; a lower or equal code, or an answer that does not parse, moves start-up on to
     * checkDateTime. Example: server 12 against app 11 offers the update, while 11 against 11 goes
     * on.
     */
    private void tryUpdate(String response) {
        AlertDialog.Builder builderU= new AlertDialog.Builder(this);
        TextView textView = new TextView(this);
        textView.setPadding(50, 50, 50, 50);
        try {
            updateArray= new JSONArray(response);
            int versionCode= updateArray.getJSONObject(0).getInt("versionCode");
            if(versionCode>appVersionCode) {
                if (updateArray.getJSONObject(0).getBoolean("force")) {
                    updateApp();
                }else {
                    builderU.setTitle(getResources().getString(R.string.updateavailable));
                    builderU.setView(textView);
                    textView.setText(getResources().getString(R.string.version) + " " +
                            updateArray.getJSONObject(0).getString("versionName") + " " +
                            getResources().getString(R.string.isavailable));
                    builderU.setPositiveButton(getResources().getString(R.string.updatenow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateApp();
                        }
                    });
                    builderU.setNegativeButton(getResources().getString(R.string.updatelater), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            afirsttime = true;
                            try {
                                // selfregister is read only on the paths that continue start-up; a
                                // missing key leaves its previous value.
                                selfregister = updateArray.getJSONObject(0).getBoolean("selfregister");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            checkDateTime();
                        }
                    });
                    builderU.show();
                }
            }else{
                try {
                    selfregister = updateArray.getJSONObject(0).getBoolean("selfregister");
                }catch (Exception e){
                    e.printStackTrace();
                }
                afirsttime=true;
                checkDateTime();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            afirsttime=true;
            checkDateTime();
        }
    }

    /**
     * Returns the hardware address of wlan0 or eth0 as upper-case hex pairs joined by colons,
     * prefixed with "wlan:" or "eth:". eth0 clears anything gathered so far and ends the loop, so
     * it wins when both are found; with neither, the result is empty. A null hardware address
     * returns an empty string at once, and any exception returns defaultMac. Example: bytes 0A 1B
     * give "0A:1B" once the trailing colon is removed.
     */
    public static String getMacAddr() {
        String defaultMac="02:00:00:00:00:00";
        try {
            StringBuilder mac= new StringBuilder();
            boolean eth=false;
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0") && !intf.getName().equalsIgnoreCase("eth0")) {
                    continue;
                }
                if(intf.getName().equalsIgnoreCase("eth0")){
                    mac= new StringBuilder();
                    mac.append("eth:");
                    eth=true;
                }else {
                    mac.append("wlan:");
                }
                byte[] buf = intf.getHardwareAddress();
                if (buf==null) return "";
                for (byte aBuf : buf) mac.append(String.format("%02X:", aBuf));
                if (mac.length() > 0) mac.deleteCharAt(mac.length() - 1);
                if(eth){
                    break;
                }
            }
            return mac.toString();
        } catch (Exception ignored) {
        }
        return defaultMac;
    }

    /**
     * When a connection is up, removes the waiting receiver and dialog left by an earlier offline
     * call, starts the update check and refreshes the splash ads. Offline, it registers a single
     * connectivity receiver, which calls back here as soon as a network connects, and shows a
     * waiting dialog that cannot be cancelled by tapping outside.
     */
    public void checkConnection() {

        if(isNetworkAvailable()){
            if (connectivityReceiver!=null) {this.unregisterReceiver( connectivityReceiver );connectivityReceiver=null;}
            if (netdialog !=null){netdialog.dismiss();}
            checkUpdate();
            DatabaseInitializer.updateSplashADs(AppDatabase.getAppDatabase(this), this);
        }else{
            if(connectivityReceiver==null){
                connectivityReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive( Context ctx, Intent intent ) {
                        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo ni = cm.getActiveNetworkInfo();
                        if (ni != null && ni.isConnected()) {
                            checkConnection();
                            Toast.makeText(ctx, getResources().getString(R.string.tryingtoconnect) + " ...", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(ctx, getResources().getString(R.string.waitingforconnection) + " ...", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                // intentFilter is built in onCreate, which has to run before this.
                this.registerReceiver( connectivityReceiver, intentFilter);
            }
            AlertDialog.Builder builder1 = new AlertDialog.Builder(SplashScreen.this);
            builder1.setCancelable(false);
            builder1.setTitle(getResources().getString(R.string.waitingforconnection) + " ...");
            builder1.setMessage(getResources().getString(R.string.checknetworksettings));
            builder1.setNegativeButton(
                    getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    }
            );
            builder1.setNeutralButton(
                    getResources().getString(R.string.wifisettings),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            checkConnection();
                        }
                    }
            );
            builder1.setPositiveButton(
                    getResources().getString(R.string.retry),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            checkConnection();
                        }
                    }
            );
            netdialog =builder1.create();
            netdialog.show();
            Toast.makeText(this, getResources().getString(R.string.networkunavailable), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in interface order, which ReceiveTask uses to
     * ignore this device's own broadcasts; null when none is found or the lookup fails.
     */
    private String getAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        return null;
    }

    /**
     * Diagonal in inches from pixel size and physical dpi. Example: 1080 x 1920 px at 480 dpi on
     * both axes gives 2.25 and 4 inches, and sqrt(5.0625 + 16) is about 4.59.
     */
    private double getDisplaySize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float widthInches = metrics.widthPixels / metrics.xdpi;
        float heightInches = metrics.heightPixels / metrics.ydpi;
        double widthd = Math.pow(widthInches, 2);
        double heightd = Math.pow(heightInches, 2);
        return Math.sqrt(widthd+heightd);
    }

    /**
     * Requests storage permission (code 1), then location (code 3), one at a time; each grant in
     * onRequestPermissionsResult calls back here to move to the next. When both are granted, init
     * runs.
     */
    public void checkPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            showPermissionsSettingDialog();
        }else {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                showPermissionsSettingDialog();
            }else {
                init();
            }
        }
    }

    /**
     * Loads preferences and applies the stored language, or on first run asks for one with English
     * preselected. The chosen code is saved with its list index, set as the default locale and
     * pushed into the resource configuration before the layout is inflated, so the splash uses the
     * new language. checkConnection is posted to the main looper instead of called directly, so it
     * runs after the current callback returns.
     */
    public void init(){
        toast = Toast.makeText(getApplicationContext(), "Starting ...", Toast.LENGTH_SHORT);
        toast.show();
        sprefs=getSharedPreferences(PlayerActivity.prefsName,Context.MODE_PRIVATE);
        seditor=sprefs.edit();
        String defaultLanguage=sprefs.getString("app_language",null);
        if(defaultLanguage==null){
            int checkedLanguage=1;
            final CharSequence[] langs = {
                    " Arabic ",
                    " English ",
                    " French "
            };
            AlertDialog.Builder languageBuilder = new AlertDialog.Builder(SplashScreen.this);
            languageBuilder.setTitle("Select Language");
            languageBuilder.setSingleChoiceItems(langs, checkedLanguage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    String defaultLanguage="en";
                    // List positions map to codes: 0 to ar, 1 to en, 2 to fr.
                    switch (which){
                        case 0:defaultLanguage="ar";
                            break;
                        case 1:defaultLanguage="en";
                            break;
                        case 2:defaultLanguage="fr";
                            break;
                    }
                    seditor.putString("app_language",defaultLanguage);
                    seditor.putInt("app_language_index",which);
                    seditor.commit();
                    Locale locale=new Locale(defaultLanguage);
                    Locale.setDefault(locale);
                    final Configuration config = new Configuration();
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    dialog.dismiss();
                    setContentView(R.layout.activity_splash);
                    spinner=findViewById(R.id.progressBar);
                    spinner.setVisibility(View.VISIBLE);
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            checkConnection();
                        }
                    });
                }
            });
            languageBuilder.create().show();
        }else{
            final Locale locale=new Locale(defaultLanguage);
            Locale.setDefault(locale);
            final Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            setContentView(R.layout.activity_splash);
            spinner=findViewById(R.id.progressBar);
            spinner.setVisibility(View.VISIBLE);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    checkConnection();
                }
            });
        }
    }

    /**
     * After SPLASH_TIME_OUT ms, starts PlayerActivity with the slave list as extra "s" and
     * finishes, so back does not return here.
     */
    public void launchPlayer() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashScreen.this, PlayerActivity.class);
                intent.putExtra("s",slaves);
                startActivity(intent);
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    /**
     * SHA-512 of the text's bytes in the platform charset, as lowercase hex with each byte padded
     * to two digits, giving 128 characters when SHA-512 is available. Example: byte 0x05 gives
     * "5", padded to "05"; 0xAB gives "ab".
     */
    private String hash512(String text){
        StringBuilder hexString = new StringBuilder();
        try{
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(text.getBytes());
            byte byteData[] = md.digest();
            //convert the byte to hex format
            for (int i=0;i<byteData.length;i++) {
                String hex=Integer.toHexString(0xff & byteData[i]);
                if(hex.length()==1)hexString.append('0');
                hexString.append(hex);
            }
        }catch(NoSuchAlgorithmException e){e.printStackTrace();}
        return hexString.toString();
    }

    private void sendMessage(String message,String ip) {
        InetAddress broad=null;
        try {
            broad=getBroadcastAddress();
            if(broad==null){
                broad = InetAddress.getByName("255.255.255.255");
            }
            if(ip!=null){
                broad = InetAddress.getByName(ip);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(broad!=null){
            // Sending happens on the main thread, so the thread policy is relaxed first.
            StrictMode.ThreadPolicy policy = new
                    StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            DatagramSocket clientSocket = null;
            try {
                clientSocket = new DatagramSocket();
                clientSocket.setBroadcast(true);
                byte[] sendData = message.getBytes();
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broad, 56789);
                clientSocket.send(sendPacket);
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                if (clientSocket != null) clientSocket.close();
            }
        }
    }

    /**
     * Returns the broadcast of the first InterfaceAddress of the first non-loopback interface that
     * has any. That value can itself be null, for example for an IPv6 entry, and sendMessage then
     * uses 255.255.255.255. Only when the enumeration throws or finds nothing is one derived from
     * Wi-Fi DHCP data.
     */
    private InetAddress getBroadcastAddress() {
        InetAddress ia=null;
        try {
            System.setProperty("java.net.preferIPv4Stack", "true");
            for (Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements();) {
                NetworkInterface ni = niEnum.nextElement();
                if (!ni.isLoopback()) {
                    final Iterator<InterfaceAddress> iterator = ni.getInterfaceAddresses().iterator();
                    if (iterator.hasNext()) {
                        return iterator.next().getBroadcast();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        try {
            ia= InetAddress.getByAddress(quads);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return ia;
    }

    /**
     * Relaxes StrictMode so that network and disk calls on the main thread are allowed, and
     * installs an empty VM policy. The connectivity filter has to exist before init reaches
     * checkConnection. Runtime permissions are checked only on API 23 and above; older devices go
     * straight to init.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StrictMode.ThreadPolicy policy = new
                StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        intentFilter= new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        //Checking permissions
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            checkPermissions();
        } else {
            init();
        }
    }

    /**
     * Codes 1 (storage) and 3 (location) continue the chain in checkPermissions on a grant, and a
     * refused storage request closes the app. Code 2 (camera) opens the QR scanner on a grant and
     * otherwise returns to checkPermissions.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.permissiongranted), Toast.LENGTH_SHORT);
                    toast.show();
                    checkPermissions();
                } else {
                    toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.permissionfailed), Toast.LENGTH_SHORT);
                    toast.show();
                    finish();
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.permissiongranted), Toast.LENGTH_SHORT);
                    toast.show();
                    scanMaster();
                } else {
                    toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.permissionfailed), Toast.LENGTH_SHORT);
                    toast.show();
                    checkPermissions();
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.permissiongranted), Toast.LENGTH_SHORT);
                    toast.show();
                    checkPermissions();
                } else {
                    toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.permissionfailed), Toast.LENGTH_SHORT);
                    toast.show();
                    // Asked again while it may still be allowed; refused for good, a new request is refused at once
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        checkPermissions();
                    } else {
                        showPermissionsSettingDialog();
                    }
                }
                break;
            }
            default: {
            }
        }
    }

    /**
     * cancel(true) interrupts the listener, and closing its socket breaks the blocked receive, so
     * the task leaves its loop once it sees it is cancelled.
     */
    @Override
    protected void onDestroy() {
        if (connectivityReceiver!=null) {this.unregisterReceiver( connectivityReceiver );}
        if (netdialog !=null){netdialog.dismiss();}
        if (receive!=null) {receive.cancel(true);}
        if (socket!=null) {socket.close();}
        if (onComplete!=null) {this.unregisterReceiver( onComplete );}
        dtHandler.removeCallbacks(runnableDT);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // 99 is the date settings screen opened from checkDateTime; any pending retry is dropped
        // before checking again, so only one check runs.
        if(requestCode==99){
            dtHandler.removeCallbacks(runnableDT);
            checkDateTime();
        }
    }

    /**
     * A first back press only opens a 2000 ms window and shows a hint; a second press inside that
     * window finishes the task and ends the process with System.exit. Other keys keep the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (doubleBackToExitPressedOnce) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    }
                    finish();
                    System.exit(0);
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, getResources().getString(R.string.clickbacktoexit), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce=false;
                    }
                }, 2000);
                break;
            default:
                return  super.onKeyDown(keyCode, event);
        }
        return true;
    }

}
