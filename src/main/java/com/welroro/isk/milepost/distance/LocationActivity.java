/*
 * Shows where the device is relative to the nearest milepost stored in a local SQLite table named
 * isk, and can report that position to a server through Transponder. Fused location fixes arrive
 * in mLocationCallback and are stored in the static mCurrentLocation. Each fix drives
 * updateUILocation, which scans every row for the closest milepost, or uses the one set by hand in
 * HM, and then fills the labels, the distance bar and a web link. onStart checks storage
 * permission and the device's location settings and, when the transponder flag is set, schedules a
 * repeating task that builds a semicolon-separated report from the current labels. onPause and
 * onStop stop updates, onStop also cancels that task, and onResume starts updates again; many
 * views and flags are public static, so the background task and other code read and change them
 * directly.
 */
package com.welroro.isk.milepost.distance;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.welroro.isk.milepost.distance.util.DatabaseHelper;
import com.welroro.isk.milepost.distance.util.SpotterSeen;
import com.welroro.isk.milepost.distance.util.globalMessageBanner;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static android.text.Html.FROM_HTML_MODE_LEGACY;

/*
This class is focused on positioning and covers GPS features.
 */
public class LocationActivity extends AppCompatActivity {

    private static final String TAG = "LHS_Milepost";

    //Location data
    public static Location mCurrentLocation;
    /**
     * Reset to empty in onCreate; when non-empty, updateUILocation shows it in a Snackbar and
     * clears it.
     */
    public static String mSpecialMessage; //used to display various messages for mapper from server.
    //UI elements
    private TextView mLatLng;
    private TextView mAddress;
    private TextView mSpeed;
    /**
     * Static so the transponder task can read its text; its text colour also works as a marker,
     * where #ff99cc00 means the milepost was set by hand and the distance must be measured to that
     * row rather than taken from the scan.
     */
    public static TextView mNearestMP;
    /**
     * Its tag holds the whole metres to the shown milepost, which go into transponder reports,
     * while its text holds the formatted value.
     */
    public static TextView mDistanceMP;
    private TextView mInfo;
    private TextView mLabelInfo;
    private TextView mVd;
    /**
     * The transponder task treats the text "-" as no milepost known yet and sends no report until
     * updateUILocation fills this from the Type column.
     */
    public static TextView mType;
    /**
     * Distance bar whose progress moves away from a centre value of 100 toward the nearer
     * neighbouring milepost.
     */
    private ProgressBar mMP;
    private LinearLayout mDistLayout;
    /**
     * Kilometre set by hand: -1 means none, values from 0 up to below 394.7 pin the shown
     * milepost, and updateUILocation ignores any other value.
     */
    private float HM;
    private TextView mPrevMP;
    private TextView mXMP;
    private TextView mNextMP;
    /**
     * Built from the Type and Kilometer columns of the shown row; null until a row has been shown,
     * so a tap on mNearestMP before that does nothing.
     */
    private String URL;

    //Location and transponder button setup
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Created in onCreate; stopLocationUpdates removes this same instance.
     */
    private LocationCallback mLocationCallback;
    LocationRequest mLocationRequest;
    SharedPreferences sharedPref;

    /**
     * Update intervals in milliseconds: a fix is requested every second, and fixes are accepted up
     * to twice a second.
     */
    private final static long INTERVAL = 1000;
    private final static long FASTEST_INTERVAL = 500;
    /**
     * Copied from SharedPreferences in onCreate, in onStart and again on each tick of the
     * transponder task.
     */
    public static boolean TR_ENABLED;
    /**
     * Sent as the last field of every location report.
     */
    public static boolean TR_PERMISSION;
    public static FloatingActionButton mTransponderMenu;
    public static FloatingActionButton mTransponderMessages;
    public static FloatingActionButton mTransponderExtra;
    /**
     * True from onCreate or onResume until onStop; the transponder task sends reports only while
     * it is true.
     */
    public static boolean appIsActive;

    //Other
    private int STORAGE_PERMISSION_CODE = 1;
    /**
     * Searched by getSpotterPos, so it must be assigned before that method is called.
     */
    public static SpotterSeen[] mSpotterSeen;
    /**
     * The most recently created instance; popup uses it as its context, so popup needs onCreate to
     * have run.
     */
    public static Activity fa;
    /**
     * Created per screen in onCreate and shut down in onDestroy; it runs the repeating transponder
     * task.
     */
    ScheduledExecutorService scheduledExecutorService;
    /**
     * Handle of the repeating task, cancelled in onStop; each onStart with the transponder on
     * schedules a new one.
     */
    ScheduledFuture<?> scheduledFuture;
    /**
     * Read in onStart together with TR_XTRA: the extra button is shown only when TR_XTRA is '5'
     * and TR_RATING is above 4.
     */
    public static byte TR_RATING;
    public static char TR_XTRA;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old);
        fa = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //prevent screen from turn off
        scheduledExecutorService = Executors.newScheduledThreadPool(0);

        // A single preferences file holds every flag read in this class, including the ones the
        // background task reads.
        sharedPref = this.getSharedPreferences(
                getString(R.string.preference_file_key), MODE_PRIVATE);

        // Both transponder flags are read before the buttons below are shown or hidden.
        TR_ENABLED = sharedPref.getBoolean("TR_ENABLED", false);
        TR_PERMISSION = sharedPref.getBoolean("TR_PERMISSION", false);
        mSpecialMessage = ""; //reset global message variable

        //Firstly get Debug status:
        boolean DEBUG = sharedPref.getBoolean("SHOW_DIAG", false);
        // mLatLng stays null unless SHOW_DIAG is on, and updateUILocation prints the diagnostic
        // line only when it is non-null.
        if (DEBUG)
            mLatLng = findViewById(R.id.latlng);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        //set UI elements:
        mAddress = findViewById(R.id.address);
        mSpeed = findViewById(R.id.spd);
        mNearestMP = findViewById(R.id.dNearestMP);
        mDistanceMP = findViewById(R.id.dDistanceMP);
        mInfo = findViewById(R.id.dInfo);
        mLabelInfo = findViewById(R.id.label_info);
        mVd = findViewById(R.id.dVd);
        mType = findViewById(R.id.dType);
        mMP = findViewById(R.id.DistanceBar);
        mDistLayout = findViewById(R.id.DistLayout);
        // -1 means no kilometre has been set by hand.
        HM = -1;
        mPrevMP = findViewById(R.id.label_PrevMP);
        mXMP = findViewById(R.id.label_XMP);
        mNextMP = findViewById(R.id.label_NextMP);
        mTransponderMenu = findViewById(R.id.TransponderMenu);
        mTransponderMessages = findViewById(R.id.TransponderMessages);
        mTransponderExtra= findViewById(R.id.TransponderExtra);
        mTransponderMenu.setTag(0);
        appIsActive = true; //we are facing on screen
        // Only the initial visibility; the transponder task later shows or hides these buttons as
        // the flag changes.
        if (TR_ENABLED) {
            mTransponderMenu.setVisibility(View.VISIBLE);
            mTransponderMessages.setVisibility(View.VISIBLE);
        } else {
            mTransponderMenu.setVisibility(View.INVISIBLE);
            mTransponderMessages.setVisibility(View.INVISIBLE);
        }

        // Captured so the anonymous listeners below can start activities with this screen as their
        // context.
        final Context context = this;
        mTransponderMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TransponderMenuActivity.class);
                startActivity(intent);
            }
        });
        mTransponderMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs on its own thread, so the next screen opens at once and any
                // offline warning appears afterwards.
                warnIfOffline(); //first check if we are online:
                Intent intent = new Intent(context, TransponderMessagesActivity.class);
                startActivity(intent);
            }
        });
        mTransponderExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warnIfOffline(); //first check if we are online:
                Intent intent = new Intent(context, TransponderExtraActivity.class);
                startActivity(intent);
            }
        });

        // The request must exist before onStart builds the settings check and before
        // startLocationUpdates uses it.
        createLocationRequest();
        updateValuesFromBundle(savedInstanceState);

        //Setup LocationCallback to handle new coordinates:
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Each fix in a batch becomes the current one and triggers a full refresh, so the
                // screen ends up showing the newest fix.
                for (Location location : locationResult.getLocations()) {
                    mCurrentLocation = location;
                    updateUILocation();
                }
            }
        };
        mNearestMP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the milepost page in a browser only after a row has been shown.
                if (URL != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
                    startActivity(browserIntent);
                }
            }
        });

    }

    protected void createLocationRequest() {
        // High-accuracy request with the intervals above; the settings check in onStart and
        // requestLocationUpdates both use it.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // The item keeps its id but gets a new label here; selecting it opens MapActivity and
        // closes this screen.
        final MenuItem item = menu.findItem(R.id.mOldSchool);
        item.setTitle(R.string.label_settings_MAP);
        menu.findItem(R.id.mMapType).setVisible(false); // only the map has a map type

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled here: the screen finishes and the key is not passed on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        switch (item.getItemId()) {

            case R.id.mInfo:
                intent = new Intent(this, InfoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //remove activities history
                startActivity(intent);
                return true;

            case R.id.mFaq:
                intent = new Intent(this, FaqActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //remove activities history
                startActivity(intent);
                return true;

            case R.id.mRules:
                intent = new Intent(this, RulesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;

            case R.id.mAbout:
                intent = new Intent(this, AboutActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //remove activities history
                startActivity(intent);
                return true;


            case R.id.mSettings2:
                startActivity(new Intent(this, SettingsActivity2.class));
                return true;

            // Finishing removes this screen, so back from the map does not return here.
            case R.id.mOldSchool:
                startActivity(new Intent(this, MapActivity.class));
                this.finish();
                return true;

            case R.id.mSetKM:
                // Dialog for typing a kilometre by hand: OK stores it in HM, and "Zeruj" sets HM
                // back to -1.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                final EditText inputHM = new EditText(this);
                alert.setView(inputHM); //add this "editbox" layout to alert dialog.

                alert.setTitle("Podaj hektometr:");

                inputHM.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                // The raw input type replaces the one set just above and gives a number keyboard
                // that allows a decimal separator.
                inputHM.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                inputHM.setFocusable(true);

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Empty input leaves HM as it was; e.g. "196,1" becomes 196.1.
                        if (inputHM.getText().length() > 0) {
                            // A decimal comma is read as a point; non-numeric text leaves HM as it
                            // was. Any number is accepted here, but only values from 0 up to below
                            // 394.7 take effect later.
                            try {
                                HM = Float.parseFloat(inputHM.getText().toString().replace(',', '.'));
                            } catch (NumberFormatException e) {
                                // not a number: HM stays
                            }
                        }
                        dialog.dismiss();
                    }
                });
                alert.setNegativeButton("Zeruj", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reset manual setting.
                        HM = -1;
                        dialog.dismiss();
                    }
                });
                alert.show();
                return true;

            //Ręczne ustawianie HM:
            case R.id.KM_WBa:
                // Each preset only stores a kilometre in HM and returns; the screen changes on the
                // next fix, when updateUILocation turns it into row id round(HM*10)+1, here 1962.
                HM = 196.1f;
                return true;

            case R.id.KM_St:
                HM = 229.6f;
                return true;

            case R.id.KM_Sd:
                HM = 315.0f;
                return true;

            case R.id.KM_Hr:
                HM = 3.1f;
                return true;

            case R.id.KM_Bg:
                HM = 107.6f;
                return true;

            case R.id.KM_Gr:
                HM = 239.0f;
                return true;

            case R.id.KM_Zr:
                HM = 362.4f;
                return true;

            case R.id.KM_Jo:
                HM = 368.4f;
                return true;

            case R.id.KM_Bo:
                HM = 386.8f;
                return true;

            case R.id.KM_Dr:
                HM = 178.6f;
                return true;

            case R.id.KM_Pu:
                HM = 159.3f;
                return true;

            case R.id.KM_Ni:
                HM = 211f;
                return true;

            case R.id.KM_Zd:
                HM = 64.1f;
                return true;

            case R.id.KM_Kp:
                HM = 336.3f;
                return true;

            case R.id.KM_Jr:
                HM = 44f;
                return true;

            case R.id.KM_Mc:
                HM = 36.6f;
                return true;

            case R.id.KM_Sc:
                HM = 76.4f;
                return true;

            case R.id.KM_Gl:
                HM = 271f;
                return true;

            case R.id.KM_HD:
                HM = 140f;
                return true;

            case R.id.KM_Wb:
                HM = 18.2f;
                return true;

            case R.id.KM_ZB:
                HM = 59.5f;
                return true;

            case R.id.KM_Lc:
                HM = 296.5f;
                return true;

            case R.id.KM_ZM:
                HM = 53.7f;
                return true;

            case R.id.KM_ZT:
                HM = 86.7f;
                return true;
            case R.id.KM_Rc:
                HM = 255.7f;
                return true;
            case R.id.KM_SP:
                HM = 393.4f;
                return true;

            default:
                // Any other item, including ones with no case here, goes to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        //Check permissions to DB:
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Storage access is requested, but onStart goes on either way; a refusal only shows a
        // toast later.
        if (result != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        }

        //Transponder settings with screen (read again, as the settings may have changed them):
        TR_ENABLED = sharedPref.getBoolean("TR_ENABLED", false);
        if (TR_ENABLED) {
            // One Transponder instance serves the first messages and every tick of the task below.
            Transponder myTransponder = new Transponder(getApplicationContext());
            // Sent once per start, before any location report.
            myTransponder.transponder_req_send("CHKN", "3.999");

            // Only when a fix already exists: the screen is refreshed first so the report uses
            // current labels, and speed and bearing are sent as 0 in this first report.
            if (mCurrentLocation != null) {
                updateUILocation(); //some initial updates:
                // Fields in order: milepost type, milepost kilometre, whole metres to it,
                // latitude, longitude, speed, bearing, permission flag.
                String message = mType.getText() + ";" + mNearestMP.getText() + ";" + mDistanceMP.getTag() + ";" +
                        mCurrentLocation.getLatitude() + ";" + mCurrentLocation.getLongitude() +
                        ";" + 0 + ";" + 0 + ";" + TR_PERMISSION;
                myTransponder.transponder_req_send("LOC", message);
            }

            // Every 10 s after a 5 s delay, a position report is sent while the transponder is on,
            // the screen is active and a milepost type is known. The flag is re-read each tick so
            // disabling it in settings hides the buttons without restarting. The task runs off the
            // main thread and reads views from there; it changes them on the main thread.
            scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    TR_ENABLED = sharedPref.getBoolean("TR_ENABLED", false);
                    if (TR_ENABLED && appIsActive && mCurrentLocation != null) {
                        // mType stays "-" until a milepost row has been shown, so no report goes
                        // out before the first successful refresh.
                        if (!String.valueOf(mCurrentLocation.getLatitude()).equals("") && !mType.getText().equals("-")) { //if transponder was enabled, navigation on/off and we know some data - fire:
                            Log.d("ISK Milepost", "Firing transponder...");
                            // Buttons hidden while the flag was off come back once reports resume.
                            if (mTransponderMenu.getVisibility() == View.INVISIBLE) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        mTransponderMenu.setVisibility(View.VISIBLE);
                                        mTransponderMessages.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            // Re-read on each tick so a change in settings reaches the next
                            // report.
                            TR_PERMISSION = sharedPref.getBoolean("TR_PERMISSION", false);
                            // Speed is taken from its label with "km/h" removed, e.g. "90km/h"
                            // gives 90, and the bearing is cut to whole degrees.
                            String message = mType.getText() + ";" + mNearestMP.getText() + ";" + mDistanceMP.getTag() + ";" +
                                    mCurrentLocation.getLatitude() + ";" + mCurrentLocation.getLongitude() +
                                    ";" + mSpeed.getText().toString().replace("km/h", "") +
                                    ";" + (int) mCurrentLocation.getBearing() +
                                    ";" + TR_PERMISSION;
                            myTransponder.transponder_req_send("LOC", message);
                        }
                    } else {
                        // When the flag is off, all three buttons are hidden; when it is on but
                        // the screen is inactive or no fix exists, nothing changes.
                        if (!TR_ENABLED) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mTransponderMenu.setVisibility(View.INVISIBLE);
                                    mTransponderMessages.setVisibility(View.INVISIBLE);
                                    mTransponderExtra.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }
                }
            }, 5, 10, TimeUnit.SECONDS); //fire every 10 seconds, start after 5 sec.
        // Evaluated once per start, after the transponder task has been scheduled.
        if(TR_XTRA=='5' && TR_RATING>4)
            mTransponderExtra.setVisibility(View.VISIBLE);
        else
            mTransponderExtra.setVisibility(View.INVISIBLE);
    }

        // If GPS is ON @ client phone:
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        // Checks the device location settings against the request: success starts updates, a
        // fixable failure shows a toast and the system dialog, and an unfixable one only a toast.
        SettingsClient client = LocationServices.getSettingsClient(this);

        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                startLocationUpdates();
            }
        });
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull final Exception e) {
                // The status code comes from the ApiException that carries the failure; status
                // codes other than the two below are left without action.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            Toast.makeText(LocationActivity.this, "Aby ustalić pozycję włącz GPS w urządzeniu.", Toast.LENGTH_SHORT).show();
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            // When the system dialog closes, the screen resumes and onResume asks
                            // for updates again.
                            resolvable.startResolutionForResult(LocationActivity.this, 1);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        Toast.makeText(LocationActivity.this, "Aby ustalić pozycję włącz GPS w urządzeniu.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scheduledExecutorService.shutdown(); // its thread goes with the screen
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelled without interrupting a tick that is already running, so no reports are sent
        // while the screen is hidden.
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
        }
        stopLocationUpdates();

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("ACTIVITY_DEFAULT", false); //basic app activity
        // commit writes synchronously, before the screen goes to the background.
        editor.commit();
        appIsActive = false; //screen not visible in background.
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop whenever the screen is paused, so no database scans run until onResume
        // starts them again.
        stopLocationUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        appIsActive = true; //user see activity on screen now.
        // Runs on every resume, including right after onStart; startLocationUpdates does nothing
        // when no location permission is granted.
        startLocationUpdates();
    }

    private void requestStoragePermission() {
        // The explanation dialog appears only when the system reports an earlier refusal; OK asks
        // again and "Anuluj" just closes the dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            //Explain here why you need this permission
            new android.app.AlertDialog.Builder(this)
                    .setTitle("Brak dostępu do bazy danych")
                    .setMessage("Do poprawnego działania aplikacji wymagany jest dostęp do pamięci telefonu (storage).")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(LocationActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
                        }
                    })
                    .setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } else {
            // Ask for the permission directly
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        if (requestCode == STORAGE_PERMISSION_CODE) {
            // An empty result array, as when the request is cancelled, is treated as a refusal.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Brak dostępu do bazy danych. Sprawdź uprawnienia aplikacji.", Toast.LENGTH_SHORT).show();
            }
        }
    }


    protected void startLocationUpdates() {
        if (mFusedLocationClient != null) {
            // Location permission is not requested here; without fine or coarse access, updates
            // are simply not started.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // A null Looper delivers callbacks on the calling thread's looper, here the main
            // thread, so updateUILocation can change views directly.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null /* Looper */);
        }
    }

    /**
     * Needs mCurrentLocation to be set. It picks a row id cf, from the nearest row or from HM,
     * reads that row and its two neighbours by id, and updates every position label; on a database
     * error it prints the error and leaves labels from earlier steps as they were.
     */
    private void updateUILocation() {
        //show global message if any:
        if(mSpecialMessage.length()>0)
            if(!((globalMessageBanner) this.getApplication()).isBannerMessageShown()) {
                Snackbar.make(findViewById(android.R.id.content), mSpecialMessage, 10000) //shown for 10 seconds
                    .setAction("ZAMKNIJ", new View.OnClickListener() {
                        // The handler can stay empty, because tapping a Snackbar action dismisses
                        // the bar.
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .setActionTextColor(getResources().getColor(R.color.nice_orange))
                    .show();
                mSpecialMessage = "";
                ((globalMessageBanner) this.getApplication()).setBannerMessageShown(true);
        }
        //start with standard work:
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        // A new helper and a new database connection are opened for each fix and closed in the
        // finally block.
        SQLiteDatabase db = null;
        float xD = 0;
        Cursor cursor = null;

        Location loc = new Location("db");

        // cfD is the distance to the chosen row, and prevD and nextD are the distances to its
        // neighbours; cf equal to 0 means no row has been chosen yet.
        float prevD = 0, nextD = 0, cfD = 0;
        int cf = 0;

        try {
            db = dbHelper.getReadableDatabase();
            // Full scan of every milepost row on every location fix.
            cursor = db.rawQuery("select _id,Latitude,Longitude from isk", null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        //get distances to all known mileposts:
                        loc.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
                        loc.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));

                        if (mCurrentLocation.getLatitude() != 0 && mCurrentLocation.getLongitude() != 0) {
                            // cf starts at 0 and 0 means "nothing found yet", so the first row
                            // becomes the first candidate, even at exactly 0 m. The
                            // zero-coordinate guard skips a fix of exactly 0/0.
                            if ((cf == 0) || (cfD > (loc.distanceTo(mCurrentLocation)))) {
                                cfD = loc.distanceTo(mCurrentLocation);
                                cf = cursor.getInt(cursor.getColumnIndex("_id"));
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
            //reset Nearest layout if not set manually (also by openrailroadmap clicks)
            if (HM == -1 ) {
                // With no kilometre set by hand, the marker colour is cleared so the scanned
                // result is shown as usual.
                if(mNearestMP.getCurrentTextColor()==Color.parseColor("#ff99cc00")) {
                    mNearestMP.setTextColor(Color.WHITE);
                }
            }
            else if (HM >= 0 && HM < 394.7) { //slected manually; for MP which does not have entry in DB
                mNearestMP.setTextColor(Color.parseColor("#ff99cc00")); //same like in openrailroad MPs
                // Kilometre to row id: 196.1 gives round(1961.0)+1 = 1962, and 0.0 gives 1; a
                // value outside that range other than -1 leaves the scanned row in place.
                cf=Math.round(HM*10)+1;
            }

            cursor.close(); // each query's cursor is closed before the next one
            cursor = db.rawQuery("select * from isk where _id=?", new String[]{String.valueOf(cf)});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    loc.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
                    loc.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
                    if(mNearestMP.getCurrentTextColor()==Color.parseColor("#ff99cc00")) { // a.k.a. we are using connection to OpenrailwayMap...
                        // When the kilometre is set by hand, cfD from the scan belongs to the
                        // nearest row, so it is measured again against the pinned row.
                        cfD = mCurrentLocation.distanceTo(loc);
                    }

                    // Whole metres for the transponder report, e.g. 1234.7 m is stored as 1234.
                    mDistanceMP.setTag((int)cfD);
                    // 12345 m shows as 12km, 2500 m shows with one decimal as 2.5 km, 850 m as
                    // 850m, and exactly 1000 m falls to the last branch as 1000m.
                    if(cfD>10000)
                        mDistanceMP.setText(String.format("%1$.0fkm", (cfD / 1000)));
                    else if((cfD>1000) && (cfD<10001))
                        mDistanceMP.setText(String.format("%1$.1fkm", (cfD / 1000)));
                    else
                        mDistanceMP.setText(String.format("%1$.0fm", (cfD)));
                    
                    // xD is the kilometre as a number for the neighbour labels, while mNearestMP
                    // keeps the column's own text, which the end checks below compare against.
                    xD = cursor.getFloat(cursor.getColumnIndex("Kilometer"));
                    mNearestMP.setText(cursor.getString(cursor.getColumnIndex("Kilometer")));
                    mXMP.setText(String.format("%1$.1f", xD));
                    mType.setText(cursor.getString(cursor.getColumnIndex("Type")));
                    mVd.setText(cursor.getString(cursor.getColumnIndex("Vdrog")) + "km/h");
                    // The Place column is rendered as HTML.
                    mAddress.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("Place")), FROM_HTML_MODE_LEGACY));

                    // Link opened by a tap on mNearestMP; it is rebuilt for every row that is
                    // shown.
                    URL = "http://km.railmarker.example/" + cursor.getString(cursor.getColumnIndex("Type")) + "/" + cursor.getString(cursor.getColumnIndex("Kilometer"));

                    if ((cursor.getString(cursor.getColumnIndex("Remarks"))).length() > 0) {
                        mInfo.setText(cursor.getString(cursor.getColumnIndex("Remarks")));
                        mLabelInfo.setVisibility(View.VISIBLE);
                        mInfo.setVisibility(View.VISIBLE);
                    } else {
                        mLabelInfo.setVisibility(View.GONE);
                        mInfo.setVisibility(View.GONE);
                    }
                    mMP.setVisibility(View.VISIBLE);
                    mDistLayout.setVisibility(View.VISIBLE);

                    // Neighbour rows are fetched by id, e.g. 1961 and 1963 for row 1962; at either
                    // end of the table only one of them may exist.
                    String[] MP = {String.valueOf(cf-1), String.valueOf(cf+1)};
                    cursor.close();
                    cursor = db.rawQuery("select * from isk where _id=? OR _id=?", MP);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                loc.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
                                loc.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));

                                if (mCurrentLocation.getLatitude() != 0 && mCurrentLocation.getLongitude() != 0) {
                                    // The first row returned fills prevD and the second fills
                                    // nextD; if only one neighbour exists, nextD stays 0.
                                    if (prevD > 0)
                                        nextD = loc.distanceTo(mCurrentLocation);
                                    else
                                        prevD = loc.distanceTo(mCurrentLocation);
                                }
                            } while (cursor.moveToNext());
                        }
                    }

                    // Within 200 m the bar moves cfD away from 100: e.g. cfD 30 m gives 70 when
                    // the previous milepost is nearer and 130 when the next one is.
                    if (cfD < 200) { //inner unit => move from lef to right depending on prev or next closer.
                        if ((prevD - cfD) < (nextD - cfD)) { //distance to inner prev is lower then to next
                            mMP.setProgress((int) (100 - cfD)); //leftest part of progressBar
                        } else
                            mMP.setProgress((int) (100 + cfD)); //move into next km...
                    } else {
                        // Farther away, the offset is how much farther the nearer neighbour is
                        // than the chosen row: cfD 250, prevD 300, nextD 500 gives 100 - 50 = 50.
                        if ((prevD - cfD) < (nextD - cfD)) { //distance to prev is lower then to next
                            mMP.setProgress(100 - (int) (prevD - cfD)); //leftest part of progressBar
                        } else
                            mMP.setProgress(100 + (int) (nextD - cfD)); //move into next km...
                    }

                    // No previous label at the first milepost, 0.0, and no next label at the last,
                    // 394.6; each label shows the kilometre 0.1 lower or higher and the metre
                    // difference, e.g. xD 196.1, prevD 300, cfD 250 gives 196.0 (50).
                    if (!"0.0".contentEquals(mNearestMP.getText()))
                        mPrevMP.setText(String.format("%1$.1f (%2$.0f)", xD - 0.1, Math.abs(prevD - cfD)));

                    if (!"394.6".contentEquals(mNearestMP.getText()))
                        mNextMP.setText(String.format("(%2$.0f) %1$.1f", xD + 0.1, Math.abs(nextD - cfD)));

                }
            }

        }
        catch (Exception e) {
            // A failure in any query is only printed; labels keep whatever was set before it.
            e.printStackTrace();
        } finally {
            // Runs even after an error, closing the last cursor, then the helper, then the
            // database.
            if (cursor != null) cursor.close();
            try {
                dbHelper.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                    db = null;
                }
            }
        }

        // Diagnostic line: provider, latitude and longitude to ten decimals, altitude, accuracy
        // and bearing.
        if (mLatLng != null) {
            mLatLng.setText(
                    mCurrentLocation.getProvider() + " / " +
                            String.format("%1$.10f", mCurrentLocation.getLatitude()) + ", " +
                            String.format("%1$.10f", mCurrentLocation.getLongitude()) + " / " +
                            String.format("%1$.1fm", mCurrentLocation.getAltitude()) + " / " +
                            String.format("%1$.1fm", mCurrentLocation.getAccuracy()) + " / " +
                            String.format("%1$.0f°", mCurrentLocation.getBearing())
            );
        }

        // m/s to km/h, cut to a whole number: 25 m/s gives 90km/h; the transponder task reads this
        // label back.
        mSpeed.setText(String.format("%1dkm/h", (int) (mCurrentLocation.getSpeed() * 3.6)));
    }
    
    /**
     * Static, so it can be called without an instance, but it uses fa and must run on a thread
     * that can show a Toast. An empty message plays only the sound; type 1 plays the notify sound,
     * type 2 the acknowledge sound, and other types play nothing.
     */
    public static void popup(final String message, final int type) { //notification sound and popup.
        if(!message.isEmpty())
            Toast.makeText(fa, message, Toast.LENGTH_LONG).show();
        MediaPlayer player = null;
        if(type==1) //type 1 - notify
            player = MediaPlayer.create(fa, R.raw.etcs_cocoo_short); //ets notification
        else if(type==2) //type 2 - acknowledge
            player = MediaPlayer.create(fa, R.raw.ects_ack); //ets ack
        // MediaPlayer.create returns null when the sound cannot be prepared, so this check also
        // covers that case.
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release); // released once played
            player.start();
        }
    }

    protected void stopLocationUpdates() {
        // Removes the same callback instance that startLocationUpdates registered; it is called
        // from both onPause and onStop.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void updateValuesFromBundle(Bundle savedInstanceState) {
    }

    //Transponder related part
    protected int getSpotterPos(String spotter) { //check list of spotters if he is already on it.
        // The array holds SpotterSeen objects, so they are matched by name. It throws if
        // mSpotterSeen is null.
        int pos = -1;
        // The loop stops at the first match; -1 is returned when no name matches or the array is
        // empty.
        for (int i = 0; i < mSpotterSeen.length && pos < 0; i++)
            if (mSpotterSeen[i].getName().equals(spotter)) pos = i;
        Log.d("ISK Milepost",String.valueOf(pos)) ;
        return pos;
    }

    /** Runs isConnected off the UI thread, which the ping would block, and warns on it when offline. */
    private void warnIfOffline() {
        new Thread(new Runnable() {
            public void run() {
                if (!isConnected())
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Brak dostępu do internetu lub serwera - wysyłanie komunikatów nie jest możliwe. Spróbuj później.", Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }).start();
    }

    /**
     * Any failure to start or wait for the ping process counts as offline.
     */
    public boolean isConnected(){
        try
        {
            // The reachability check runs a blocking ping on the calling thread (warnIfOffline
            // calls it off the UI thread). Only exit code 0 counts as online.
            int exitValue = Runtime.getRuntime().exec("ping -c 1 railmarker.example").waitFor();
            return (exitValue == 0);
        }

        catch (InterruptedException e) {e.printStackTrace(); return false; }
        catch (IOException e)          {e.printStackTrace(); return false; }
    }
}
