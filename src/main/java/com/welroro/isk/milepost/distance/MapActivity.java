/*
 * Runs the main map screen: it shows a Google map, takes fused location fixes, moves the camera,
 * and looks up the nearest milepost in a local SQLite table to fill a dash with distance,
 * kilometre, type, track speed and a direction arrow. Fixes flow from the LocationCallback or
 * getLastLocation into onLocationChanged, which sets zoom and camera and then schedules howFar.
 * When transponding is enabled, onStart starts a ten-second task that sends a LOC payload built
 * from the dash texts and tags. Static helpers reach the activity through fa and map, so onCreate
 * and loadMap must have run first.
 */
package com.welroro.isk.milepost.distance;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPointStyle;
import com.welroro.isk.milepost.distance.util.DatabaseHelper;
import com.welroro.isk.milepost.distance.util.Spotter;
import com.welroro.isk.milepost.distance.util.SpotterSeen;
import com.welroro.isk.milepost.distance.util.globalMessageBanner;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MapActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String TAG = "LHS_Milepost";

    /**
     * Both values are in milliseconds and are used only to build mRequest in onCreate.
     */
    private static final long INTERVAL = 2500;
    private static final long FASTEST_INTERVAL = 1000;

    /**
     * Request code given to startResolutionForResult in onConnectionFailed. onActivityResult
     * reconnects only when this code comes back with RESULT_OK.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Camera and layer flags. onCreate loads them from preferences and onResume reloads AUTO_ZOOM,
     * AUTO_CENTER, SHOW_KM and SHOW_STATIONS, so changes saved elsewhere take effect when this
     * activity resumes.
     */
    public static boolean AUTO_CENTER;
    public static boolean AUTO_ZOOM;
    public static boolean SHOW_KM;
    public static boolean SHOW_STATIONS;
    /**
     * TR_ENABLED is reread in onStart, and TR_PERMISSION on every transponder tick, so both follow
     * the stored preferences without restarting the activity.
     */
    public static boolean TR_ENABLED;
    public static boolean TR_PERMISSION;
    /**
     * In this class TR_RATING and TR_XTRA are only read, in onStart. The extra-tools button shows
     * when TR_XTRA is '5' and TR_RATING is above 4.
     */
    public static byte TR_RATING;
    public static char TR_XTRA;
    /**
     * Set true in onCreate and onResume, false in onStop. The transponder task sends nothing while
     * it is false.
     */
    public static boolean appIsActive;

    /**
     * While false, onLocationChanged makes no camera moves. The nearest-milepost tap, showOnMap
     * and showKMOnMap clear it; a second tap, or the 12 s delayed runnable in the two helpers,
     * sets it back.
     */
    private static boolean MAP_UPDATE;

    /**
     * Speed in km/h, set from each fix as m/s × 3.6; the transponder sends it truncated to an int.
     */
    public static float mSpeed;
    private static int mStatusColor = Color.WHITE; // Default message received status color
    /**
     * Counted up once per second by runTimer and formatted by getLastMessageTime.
     */
    public static int seconds;
    public static String mSpecialMessage;
    public static String mRemarks;
    /**
     * vDrog and mRemarks come from the Vdrog and Remarks columns of the target row and are set by
     * howFar.
     */
    public static float vDrog;
    public static SpotterSeen[] mSpotterSeen; // Transponder - seen on the map object

    private String MAP_TYPE = null; // Selected MAP TYPE

    public Context context = this;
    /**
     * The live activity instance, set first in onCreate. Static methods use it as a Context, and
     * runTimer casts it back to MapActivity to reach mStatus.
     */
    public static Activity fa;
    /**
     * Static so that showOnMap and showKMOnMap can move the camera. It is null until loadMap runs,
     * so those two may only be called once the map has loaded.
     */
    private static GoogleMap map;
    /**
     * Latest fix. The location callback and the getLastLocation listener write it; onStart,
     * onConnected and the transponder task read it.
     */
    public static Location cuLocation;

    private SupportMapFragment mapFragment;

    private TextView mStatus;
    private TextView dSpeed;
    private TextView dVd;

    /**
     * Created in loadMap and installed as the map's camera-idle, marker-click and info-window
     * handler.
     */
    public static ClusterManager<Spotter> mClusterManager;

    /**
     * Used for connection state only: connect leads to onConnected (camera and GeoJSON layers),
     * while the fixes themselves come from fusedClient.
     */
    private GoogleApiClient mGoogleApiClient;
    FusedLocationProviderClient fusedClient;
    /**
     * Built once by isGooglePlayServicesAvailable and reused, so repeated checks never stack
     * dialogs.
     */
    Dialog errorDialog;

    SharedPreferences sharedPref;

    /**
     * Dash views, static so other code can reach them. howFar writes their texts and dDistanceMP's
     * tag, and the transponder task reads them back to build its payload.
     */
    public static TextView dDistanceMP;
    public static TextView dNearestMP;
    public static TextView dType;
    /**
     * Transponder buttons. onCreate, onStart, onResume and the repeating task switch their
     * visibility according to TR_ENABLED.
     */
    public static FloatingActionButton dTransponderMenu;
    public static FloatingActionButton dTransponderMessages;
    public static FloatingActionButton dTransponderExtra;

    /**
     * Line from the current fix to the target milepost. onConnected creates it with placeholder
     * points, or howFar creates it if it is still null. Its visibility is stored under LINE_TO.
     */
    private Polyline lineTo;
    /**
     * howFar sets this button's background to a direction band and its tag to the relative bearing
     * in whole degrees, which the LOC payload sends.
     */
    private ImageButton mBearingTo;

    /**
     * dbLocation holds each scanned row's position during the scan and, with transponding on, the
     * last fix afterwards. taLocation holds the chosen target row. howFar replaces both with new
     * objects on every call.
     */
    private Location dbLocation;
    private Location taLocation;

    /**
     * -1 turns manual mode off. A value from 0 up to just below 394.7 makes howFar use row
     * round(HM*10)+1 as the target instead of the nearest one.
     */
    private float HM; // Used by KM quick setup menu

    /**
     * Repeatable transponding section
     * */
    ScheduledFuture<?> scheduledFuture;
    /**
     * One worker thread, created in onCreate. Each onStart schedules on it while transponding is
     * on, and onDestroy shuts it down.
     */
    ScheduledExecutorService scheduledExecutorService;
    /**/

    float zoomLevel = 7f; // This will default map zoom level

    /**
     * Both are built once in onCreate. Every requestLocationUpdates and removeLocationUpdates call
     * reuses the same callback object, which the removal needs in order to match the request.
     */
    private LocationCallback mCallback;
    private LocationRequest mRequest;

    /**
     * Built in onCreate and started from the mOldSchool menu item.
     */
    Intent locationIntent;

    /**
     * Wires views, clients, preferences and click handlers, then asks for the map asynchronously.
     * Location updates themselves start later, from onStart, onResume or a permission grant.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Must come first: static helpers such as popup, runTimer and showKMOnMap use fa as their
        // Context.
        fa = this;
        // Keeps the display on while this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A single thread is enough, because only one repeating transponder task is scheduled per
        // onStart and onStop cancels it.
        scheduledExecutorService = Executors.newScheduledThreadPool(1);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // The fused client supplies every fix; mGoogleApiClient only drives onConnected.
        fusedClient = LocationServices.getFusedLocationProviderClient(this);

        // Private preference file shared by every read and write in this class.
        sharedPref = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Zoom defaults to 16 on first run; onStop saves the last value under ZOOM_LEVEL.
        zoomLevel = sharedPref.getFloat("ZOOM_LEVEL", 16.0f);
        AUTO_ZOOM = sharedPref.getBoolean("AUTO_ZOOM", true);
        AUTO_CENTER = sharedPref.getBoolean("AUTO_CENTER", true);
        SHOW_KM = sharedPref.getBoolean("SHOW_KM", false);
        SHOW_STATIONS = sharedPref.getBoolean("SHOW_STATIONS", true);
        TR_ENABLED = sharedPref.getBoolean("TR_ENABLED", false);
        TR_PERMISSION = sharedPref.getBoolean("TR_PERMISSION", false);
        // MAP_TYPE is read only here. loadMap and onCreateOptionsMenu use it, and the menu writes
        // new choices straight to preferences.
        MAP_TYPE = sharedPref.getString("MAP_TYPE", "MAP_TYPE_NORMAL");
        // The camera starts in follow mode.
        MAP_UPDATE = true;

        appIsActive = true;

        // An empty message shows no snackbar in onLocationChanged.
        mSpecialMessage = "";

        mStatus = findViewById(R.id.mStatus);

        dTransponderMenu = findViewById(R.id.TransponderMenu);
        dTransponderMessages = findViewById(R.id.TransponderMessages);
        dTransponderExtra = findViewById(R.id.TransponderExtra);
        dDistanceMP = findViewById(R.id.dDistanceMP);
        dNearestMP = findViewById(R.id.dNearestMP);
        dType = findViewById(R.id.dType);
        dSpeed = findViewById(R.id.mSpeed);
        dVd = findViewById(R.id.mVd);

        mBearingTo = findViewById(R.id.mBearingTo);

        // With no target yet, the nearest-milepost tap does nothing until howFar fills taLocation.
        dbLocation = null;
        taLocation = null;
        HM = -1; // Disabled

        // Transponder stuff - show button or not
        dTransponderMenu.setTag(0);

        // The extra-tools button is only ever made visible in onStart, so here it is only hidden.
        if (TR_ENABLED) {
            dTransponderMenu.setVisibility(View.VISIBLE);
            dTransponderMessages.setVisibility(View.VISIBLE);
        } else {
            dTransponderMenu.setVisibility(View.INVISIBLE);
            dTransponderMessages.setVisibility(View.INVISIBLE);
            dTransponderExtra.setVisibility(View.INVISIBLE);
        }

        // Open Quick Transponder menu
        dTransponderMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the quick transponder menu screen.
                Intent i = new Intent(context, TransponderMenuActivity.class);
                startActivity(i);
            }
        });

        // Messages
        dTransponderMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // warnIfOffline pings on its own thread, so the next screen opens at once and any
                // offline toast appears afterwards.
                warnIfOffline();

                Intent i = new Intent(context, TransponderMessagesActivity.class);
                startActivity(i);
            }
        });

        // Extra
        dTransponderExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                warnIfOffline();

                Intent i = new Intent(context, TransponderExtraActivity.class);
                startActivity(i);
            }
        });

        // lineTo stays null until onConnected or howFar creates it, hence the check. onConnected
        // later replaces this listener.
        mBearingTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (lineTo != null) {
                    lineTo.setVisible(!lineTo.isVisible());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("LINE_TO", lineTo.isVisible());
                    // apply writes asynchronously, so the click handler does not wait for disk.
                    editor.apply();
                }
            }
        });

        // The first tap jumps the camera to the target milepost and freezes following. The next
        // tap turns following back on and restores the white text.
        dNearestMP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (MAP_UPDATE) {
                    if (taLocation != null) {

                        // Make sure target Location is selected
                        if (taLocation.getLongitude() != 0 && taLocation.getLatitude() != 0) {
                            // Clearing MAP_UPDATE stops onLocationChanged from pulling the camera
                            // back to the fix.
                            MAP_UPDATE = false;
                            dNearestMP.setTextColor(Color.parseColor("#FFCC00"));

                            // The second target call overrides the first, so the camera goes to
                            // the target row while keeping the current zoom and tilt.
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(map.getCameraPosition().target)
                                    .target(new LatLng(taLocation.getLatitude(), taLocation.getLongitude()))
                                    .zoom(map.getCameraPosition().zoom)
                                    .tilt(map.getCameraPosition().tilt)
                                    .build();

                            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                    }
                } else {
                    // The next fix moves the camera again, following AUTO_CENTER and AUTO_ZOOM.
                    MAP_UPDATE = true;
                    dNearestMP.setTextColor(Color.WHITE);
                }
            }
        });

        // An empty API key resource stops the activity at start with an IllegalStateException.
        if (TextUtils.isEmpty(getResources().getString(R.string.google_maps_api_key))) {
            throw new IllegalStateException("You forgot to supply a Google Maps API key");
        }


        /*
         * Map load
         */
        int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        // The map is requested only when Play services report SUCCESS; any other result shows the
        // service's own error dialog with request code 1.
        if (isAvailable == ConnectionResult.SUCCESS) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

            if (mapFragment != null) {
                Toast.makeText(this, "Ładowanie mapy...", Toast.LENGTH_SHORT).show();
                // loadMap runs when the map is ready, so map stays null until then and
                // onLocationChanged only updates the dash meanwhile.
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        loadMap(googleMap);
                    }
                });
            } else {
                Toast.makeText(this, "BŁĄD - Map Fragment nie działa.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Do poprawnego działania aplikacji wymagana jest instalcja Google Play Services.", Toast.LENGTH_SHORT).show();
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, isAvailable, 1);
            dialog.show();
        }

        /*
         * Location updates setup
         */
        Log.d(TAG, "Firing LocationCallback");
        // A fix every 2.5 s, but never more often than every 1 s.
        mRequest = new LocationRequest();
        mRequest.setInterval(INTERVAL);
        mRequest.setFastestInterval(FASTEST_INTERVAL);
        mRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Delivered on the main thread, because requestLocationUpdates is called from the main
        // thread with a null looper.
        mCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // For each location in a batch, the loop passes the result's last location, so a
                // batch of n locations calls onLocationChanged n times with the same fix.
                for (Location location : locationResult.getLocations()) {

                    if (locationResult == null) {
                        Log.d(TAG, "GPS RX> null");
                        return;
                    }

                    cuLocation = locationResult.getLastLocation();

                    onLocationChanged(cuLocation);
                }
        }};

        /*
         * Map fixes
         */
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Create and dispose a MapView in the background
                try {
                    // A throwaway MapView is created and torn down on a background thread. Any
                    // exception is swallowed, so onCreate goes on regardless.
                    MapView mv = new MapView(getApplicationContext());
                    mv.onCreate(null);
                    mv.onPause();
                    mv.onDestroy();
                } catch (Exception ignored) {
                }
            }
        });

        t.start();

        // Switch to LocationActivity
        locationIntent = new Intent(this, LocationActivity.class);
        // CLEAR_TOP brings an existing LocationActivity forward and drops the activities above it
        // instead of stacking a new copy.
        locationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * Map related stuff
     */
    protected void loadMap(GoogleMap googleMap) {
        // Stores the map for the static helpers, applies the stored map type, starts the
        // permission-checked location path and attaches the cluster manager.
        map = googleMap;

        if (map != null) {

            // A stored value is matched by substring; the default MAP_TYPE_NORMAL, or any unknown
            // value, falls through to the normal map.
            if (MAP_TYPE.contains("MAP_TYPE_HYBRID")) {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else if (MAP_TYPE.contains("MAP_TYPE_SATELLITE")) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if (MAP_TYPE.contains("MAP_TYPE_TERRAIN")) {
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            } else {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }

            // Start location service
            Toast.makeText(this, "Proszę czekać...", Toast.LENGTH_SHORT).show();

            // Calls getMyLocation when coarse location is already granted; otherwise the
            // PermissionsDispatcher library asks for it first.
            MapActivityPermissionsDispatcher.getMyLocationWithPermissionCheck(this);

            // A new cluster manager is made for every loadMap call, including the reloads from
            // onConnected's no-fix branch, and replaces the static one.
            mClusterManager = new ClusterManager<>(this, map);
            map.setOnCameraIdleListener(mClusterManager);
            map.setOnMarkerClickListener(mClusterManager);
            map.setInfoWindowAdapter(mClusterManager.getMarkerManager());

        } else {
            Toast.makeText(this, "BŁĄD - Nie udało się załadować mapy.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override // Permissions
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is the code used by both requestPermissions calls. Only grantResults[0], coarse
        // location (first in the array), decides the outcome.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this,"Dzięki", Toast.LENGTH_SHORT).show();
                // With permission now held, this starts fused updates and reads the last known
                // fix.
                locationWizardry();
            } else {
                showRationale();
            }
        } else {
            // Ignore all other requests.
        }
    }

    /**
     * Only informs; it does not ask for the permission again.
     */
    private void showRationale() {
        new AlertDialog.Builder(this)
                .setMessage("Do poprawnego działania aplikacji wymagana jest zgoda na użycie GPS\n" +
                        "Sprawdź ustawienia systemowe.")
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * With coarse permission and a loaded map, turns on the my-location layer and connects
     * mGoogleApiClient, which leads to onConnected. Otherwise it explains, or asks again with code
     * 2.
     */
    @NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    void getMyLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (map != null) {
                // Now that map has loaded, let's get our location!
                map.setMyLocationEnabled(true);

                // Connects only when Play services are usable; otherwise
                // isGooglePlayServicesAvailable shows its resolution dialog.
                if (mGoogleApiClient != null && isGooglePlayServicesAvailable()) {
                    mGoogleApiClient.connect();
                }
            }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showRationale();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE}, 2);
        }
    }

    /**
     * Starts fused updates and seeds cuLocation from the last known fix. Called from onStart's
     * settings check and from a permission grant.
     */
    private void locationWizardry() {
        // Returns only when neither fine nor coarse location is granted; either one is enough to
        // continue.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        if (fusedClient != null) {
            // The null looper sends callbacks to the calling thread's looper, which here is the
            // main thread.
            fusedClient.requestLocationUpdates(mRequest, mCallback, null);

            // The last known fix can be null, for example right after boot; then nothing happens
            // and the first fix comes from mCallback.
            fusedClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        cuLocation = location;
                        onLocationChanged(cuLocation);
                    }
                }
            });

        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Check for permissions and ask for it if needed
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Both branches send the same request with code 2, which onRequestPermissionsResult
            // handles.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE}, 2);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE}, 2);
        }

        // Checks that device location settings can satisfy mRequest before updates start.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mRequest);
        Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

        // Passing the activity binds this listener to its lifecycle, so it is dropped once the
        // activity stops.
        result.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // Location settings are satisfied. Initialize location requests here.
                locationWizardry();
            }
        });

        // A resolvable failure opens the system dialog for request code 500. onActivityResult acts
        // only on CONNECTION_FAILURE_RESOLUTION_REQUEST, so after a settings change updates come
        // from onResume, which requests them whenever permission is held.
        result.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                        resolvableApiException.startResolutionForResult(MapActivity.this, 500);
                    } catch (IntentSender.SendIntentException sendEx) {

                    }
                }
            }
        });

        // Repeatable transponding task - check if we need this for current vehicle
        TR_ENABLED = sharedPref.getBoolean("TR_ENABLED", false);

        // TR_ENABLED has just been reread, so the timer, the repeating task and the button
        // visibility follow the current preference on every start.
        if (TR_ENABLED) {
            // One Transponder per onStart; the repeating task captures it and keeps using it until
            // onStop cancels the task.
            final Transponder myTransponder = new Transponder(getApplicationContext());

            // OK - transponding enabled so fire this one
            runTimer();

            // and send ACK then LOC (just for sure)
            myTransponder.transponder_req_send("CHKN", "3.999"); // Quick acknowledge

            // The first LOC sends 0 for speed and bearing, in place of the values the repeating
            // task sends.
            if (cuLocation != null) {
                // howFar runs first so the dash texts and tags in the payload match cuLocation.
                howFar(cuLocation);
                myTransponder.transponder_req_send("LOC", dType.getText() + ";" + dNearestMP.getText() + ";" + dDistanceMP.getTag() + ";" + cuLocation.getLatitude() + ";" + cuLocation.getLongitude() + ";0;0;" + TR_PERMISSION); // Update vehicle position
            }

            // First run after 15 s, then every 10 s on the executor thread. onStop cancels it
            // through scheduledFuture.
            scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {

                    // Send data if transmission enabled and activity is visible
                    if (TR_ENABLED && appIsActive && (dbLocation != null)) {
                        // dType still showing "-" means howFar has not yet filled the dash, so no
                        // payload is sent.
                        if (!(String.valueOf(dbLocation.getLatitude()).equals("")) && (!dType.getText().equals("-"))) { // Show transponder button only if we have MP data (Type filled)

                            Log.d(TAG, "Firing transponder...");

                            // View visibility is changed only through runOnUiThread, because this
                            // runnable runs on the executor thread.
                            if (dTransponderMenu.getVisibility() == View.INVISIBLE) {
                                // Show transponder menu button (views change on the main thread only)
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        dTransponderMenu.setVisibility(View.VISIBLE);
                                        dTransponderMessages.setVisibility(View.VISIBLE);
                                    }
                                });
                            }

                            // Rereading the preference picks up a permission change without
                            // restarting the activity.
                            TR_PERMISSION = sharedPref.getBoolean("TR_PERMISSION", false); // Check for changes in transponding permission

                            // Fields are type;kilometre;distance in m;latitude;longitude;speed
                            // km/h;relative bearing;permission, separated by semicolons.
                            String payload = dType.getText() + ";" + dNearestMP.getText() + ";" + dDistanceMP.getTag() + ";" + cuLocation.getLatitude() + ";" + cuLocation.getLongitude() + ";" + (int) mSpeed + ";" + mBearingTo.getTag() + ";" + TR_PERMISSION;

                            myTransponder.transponder_req_send("LOC", payload);
                        }
                    } else if (!TR_ENABLED) {
                        // Transponding disabled - hide transponder buttons
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dTransponderMenu.setVisibility(View.INVISIBLE);
                                dTransponderMessages.setVisibility(View.INVISIBLE);
                                dTransponderExtra.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            }, 15, 10, TimeUnit.SECONDS);

            // Both values must be set before onStart runs for the extra-tools button to show.
            if (TR_XTRA == '5' && TR_RATING > 4) { // Show extra tools
                dTransponderExtra.setVisibility(View.VISIBLE);
            } else {
                dTransponderExtra.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Updates are removed only while the client is connected; onStop removes them unconditionally.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // If the client is connected
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // remove location updates
            stopLocationUpdates();
        }
    }

    /**
     * Reloads the display flags, reconnects the client if needed and resumes fused updates, which
     * onPause or onStop removed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        appIsActive = true;

        AUTO_ZOOM = sharedPref.getBoolean("AUTO_ZOOM", true);
        AUTO_CENTER = sharedPref.getBoolean("AUTO_CENTER", true);
        SHOW_KM = sharedPref.getBoolean("SHOW_KM", false);
        SHOW_STATIONS = sharedPref.getBoolean("SHOW_STATIONS", true);

        // TR_ENABLED was just reread in onStart, which always runs before onResume after a stop.
        if (!TR_ENABLED) {
            dTransponderMenu.setVisibility(View.INVISIBLE);
            dTransponderMessages.setVisibility(View.INVISIBLE);
            dTransponderExtra.setVisibility(View.INVISIBLE);
        }

        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected()) {
                // reconnect is used only when not connected, so an open connection is not dropped.
                mGoogleApiClient.reconnect();
            }

            // Check for permissions
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                // Without fine or coarse location, updates are not requested, since requesting
                // them would need the permission.
                return;
            }

            if (fusedClient != null) {
                fusedClient.requestLocationUpdates(mRequest, mCallback, null);
            }
        }
    }

    /**
     * Disconnects the client and shuts down the executor before the superclass tears the activity
     * down.
     */
    @Override
    public void onDestroy() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        // ScheduledThreadPoolExecutor by default does not keep running periodic tasks after
        // shutdown, so no transponder send starts after this point.
        scheduledExecutorService.shutdown(); // its thread goes with the activity

        super.onDestroy();
    }

    /**
     * Stops the transponder task and location updates, then saves zoom before the activity becomes
     * invisible.
     */
    @Override
    protected void onStop() {

        if (scheduledFuture != null) {
            // false lets a send already in progress finish instead of interrupting it.
            scheduledFuture.cancel(false); // Stop auxiliary thread
        }

        stopLocationUpdates();

        // Save last preferences
        SharedPreferences.Editor editor = sharedPref.edit();
        // commit writes synchronously, so both values are on disk before onStop returns.
        editor.putBoolean("ACTIVITY_DEFAULT",true);
        editor.putFloat("ZOOM_LEVEL", zoomLevel);
        editor.commit(); // commit changes
        // Cleared after saving, so the transponder task stops sending even if it fires before
        // cancel takes effect.
        appIsActive = false; // Used to disable GPS transponding
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Only CONNECTION_FAILURE_RESOLUTION_REQUEST with RESULT_OK triggers a reconnect; every other
     * code or result is ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case CONNECTION_FAILURE_RESOLUTION_REQUEST:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Try the request again
                        mGoogleApiClient.connect();
                        break;
                }
        }
    }

    /**
     * Returns true only for SUCCESS. For a user-resolvable error it shows the cached,
     * non-cancelable dialog with request code 2404; any other error just returns false.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int isAvailable = api.isGooglePlayServicesAvailable(this);
        if (isAvailable == ConnectionResult.SUCCESS) {
            return true;
        } else if (api.isUserResolvableError(isAvailable)) {
            if (errorDialog == null) {
                errorDialog = api.getErrorDialog(MapActivity.this, isAvailable, 2404);
                errorDialog.setCancelable(false);
            }
            // Stops the same dialog from being shown again on each call while it is still open.
            if (!errorDialog.isShowing()) {
                errorDialog.show();
            }
        }
        return false;
    }

    /**
     * Hosts a Dialog set from outside as a DialogFragment; without setDialog, onCreateDialog
     * returns null.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private Dialog mDialog = null;

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mDialog;
        }
    }

    /**
     * GeoJSON Read from file
     */
    @Override
    public void onConnected(Bundle bundle) {

        // With a fix, the camera centres on it and the GeoJSON layers load. Without one, the map
        // is reloaded so that loadMap runs the permission and connect path again.
        if (cuLocation != null) {
            // Zoom 17 is the first view; later fixes use zoomLevel from onLocationChanged.
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(cuLocation.getLatitude(), cuLocation.getLongitude()), 17.0f);

            map.animateCamera(center);

            GeoJsonLayer layer = null;
            GeoJsonLayer layer_km = null;

            // Layers load only if their preference is on. If the station file fails to parse, the
            // exception skips the kilometre layer as well, and both stay null.
            try {

                if (SHOW_STATIONS) {
                    layer = new GeoJsonLayer(map, R.raw.posterunki_lhs, this);
                    layer.addLayerToMap();
                }

                if (SHOW_KM) {
                    layer_km = new GeoJsonLayer(map, R.raw.kilometraz_lhs, this);
                    layer_km.addLayerToMap();
                }
            } catch (IOException ex) {
                Log.d(TAG, "GeoJSON file could not be read");
            } catch (JSONException ex) {
                Log.d(TAG, "GeoJSON file could not be converted to a JSONObject");
            }

            // Only features with a Name get a custom icon, title and snippet; the rest keep the
            // layer's default style.
            if (layer != null) {
                for (GeoJsonFeature feature : layer.getFeatures()) {
                    BitmapDescriptor markerStation;

                    if (feature.getProperty("Name") != null) {
                        // Hue 120 (green) marks features whose mtype is station, hue 30 (orange)
                        // any other type.
                        if (feature.getProperty("mtype").equals("station")) {
                            markerStation = BitmapDescriptorFactory.defaultMarker(120.0f); // Green marker for stations
                        } else {
                            markerStation = BitmapDescriptorFactory.defaultMarker(30.0f); // Orange marker for other points
                        }

                        GeoJsonPointStyle pointStyle = new GeoJsonPointStyle();

                        pointStyle.setIcon(markerStation);
                        pointStyle.setTitle(feature.getProperty("Name"));
                        pointStyle.setSnippet(feature.getProperty("description"));

                        feature.setPointStyle(pointStyle);
                    }
                }

            // An empty click listener is attached, so feature clicks do nothing extra.
            layer.setOnFeatureClickListener(new GeoJsonLayer.GeoJsonOnFeatureClickListener() {
                    @Override
                    public void onFeatureClick(Feature feature) {
                    }
                });
            }

            if (layer_km != null) {
                for (GeoJsonFeature feature : layer_km.getFeatures()) {

                    BitmapDescriptor markerKilometraz;

                    if (feature.getProperty("Name") != null) {
                        // Hue 210 marks features whose mtype is milepost, hue 30 any other type.
                        if (feature.getProperty("mtype").equals("milepost")) {
                            markerKilometraz = BitmapDescriptorFactory.defaultMarker(210.0f);
                        } else {
                            markerKilometraz = BitmapDescriptorFactory.defaultMarker(30.0f);
                        }

                        GeoJsonPointStyle pointStyle = new GeoJsonPointStyle();

                        pointStyle.setIcon(markerKilometraz);
                        pointStyle.setTitle(feature.getProperty("Name"));
                        pointStyle.setSnippet(feature.getProperty("description"));

                        feature.setPointStyle(pointStyle);
                    }
                }

                layer_km.setOnFeatureClickListener(new GeoJsonLayer.GeoJsonOnFeatureClickListener() {
                    @Override
                    public void onFeatureClick(Feature feature) {
                    }
                });
            }

            // Both points start at 0,0; howFar replaces them with the fix and the target on its
            // next run. LINE_TO defaults to visible.
            if (lineTo == null) {
                lineTo = map.addPolyline(new PolylineOptions()
                        .add(new LatLng(0, 0), new LatLng(0, 0))
                        .width(25)
                        .color(0xdd8080ff) // Semi-transparent line color
                        .visible(sharedPref.getBoolean("LINE_TO", true))
                );
            }

            // Replaces onCreate's listener. lineTo is non-null by this point, so no check is made,
            // and commit saves the choice synchronously.
            mBearingTo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    lineTo.setVisible(!lineTo.isVisible());

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("LINE_TO", lineTo.isVisible());
                    editor.commit();
                }
            });

        } else {
            // No location yet - reload the map

            Toast.makeText(this,"Ustalam pozycję GPS...", Toast.LENGTH_SHORT).show();

            // Without a fix, the map is requested again and loadMap runs once more.
            mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);

            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if (googleMap != null) {
                            loadMap(googleMap);
                        }
                    }
                });
            } else {
                Toast.makeText(this,"BŁĄD - Map Fragment jest pusty.", Toast.LENGTH_SHORT).show();
            }
            // The calling thread pauses for one second before returning.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Stop GPS location updates
     */
    protected void stopLocationUpdates() {
        // If the client exists
        if (mGoogleApiClient != null) {
            // Removes the shared mCallback only when both clients exist; calling it with no active
            // request has no other effect here.
            if (fusedClient != null) {
                // Kill it with remove all location updates for fused location provider
                fusedClient.removeLocationUpdates(mCallback);
            }
        }
    }

    /**
     * Jumps the camera one zoom step closer to the given point, pauses following and
     * auto-centring, and restores both 12 s later. Needs a loaded map.
     */
    public static void showOnMap(final LatLng location) {

        // The current AUTO_CENTER is saved so the delayed runnable can put it back.
        final boolean AUTO_CENTER_PREV = AUTO_CENTER;
        AUTO_CENTER = false;
        MAP_UPDATE = false;

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(location.latitude, location.longitude))
                .tilt(map.getCameraPosition().tilt)
                .zoom(map.getCameraPosition().zoom + 1)
                .build();

        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // new Handler() binds to the calling thread's looper, so callers must be on a thread that
        // has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                AUTO_CENTER = AUTO_CENTER_PREV;
                MAP_UPDATE = true; // Revert back to nominal mode and return to default actual position;

            }
        }, 12000);
    }

    // Click to KM on dash set up position on MAP
    public static void showKMOnMap(String kpType, String kmNumber) {

        // Looks up the row with this id and type and jumps the camera there, pausing following for
        // 12 s like showOnMap.
        final boolean AUTO_CENTER_PREV = AUTO_CENTER;

        DatabaseHelper dbHelper = new DatabaseHelper(fa);
        Location dataRow = new Location("db");

        SQLiteDatabase db = null;
        Cursor cursor;

        try {
            db = dbHelper.getReadableDatabase();
            // Both parameters are bound as query arguments, so no quoting is needed.
            cursor = db.rawQuery("select Latitude, Longitude from isk where _id = ? AND Type = ?", new String[]{kmNumber,kpType});
            Log.d("ISK Milepost",String.valueOf(cursor.getCount()));

            // When several rows match, the last one wins. If none match, dataRow keeps a new
            // Location's 0,0 coordinates and the camera is sent there.
            if (cursor.getCount() > 0 && cursor.moveToLast()) {
                dataRow.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
                dataRow.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
            }

            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dbHelper.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }

        AUTO_CENTER = false;
        MAP_UPDATE = false;

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(dataRow.getLatitude(), dataRow.getLongitude()))
                .tilt(map.getCameraPosition().tilt)
                .zoom(map.getCameraPosition().zoom + 1)
                .build();

        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        new Handler().postDelayed(new Runnable() {
            public void run() {
                AUTO_CENTER = AUTO_CENTER_PREV;
                MAP_UPDATE = true; // Revert back to nominal mode and return to default actual position;

            }
        }, 12000);
    }

    /**
     * Handles each fix: shows any pending banner once, computes speed and zoom, moves the camera
     * unless paused, then schedules howFar 300 ms later.
     */
    @Override
    public void onLocationChanged(Location location) {

        // Show Snackbar if needed
        if (mSpecialMessage.length() > 0) {
            // The Application object holds the flag that lets the banner show only once per app
            // run, even across activity restarts.
            globalMessageBanner gb = ((globalMessageBanner) MapActivity.this.getApplication());

            // If Snackbar wasn't already displayed
            if (!gb.isBannerMessageShown()) {

                Snackbar.make(findViewById(android.R.id.content), mSpecialMessage, 10000)
                        .setAction("ZAMKNIJ", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        })
                        .setActionTextColor(getResources().getColor(R.color.nice_orange))
                        .show();

                // Clear message content
                mSpecialMessage = "";

                // Set global var. banner message as shown
                gb.setBannerMessageShown(true);
            }
        }

        // For example, 25 m/s gives 90 km/h.
        mSpeed = (float) (location.getSpeed() * 3.6); // SPEED

        // The map loads on its own; a fix that comes before it fills the dash only.
        if (map == null) {
            // Before loadMap has run, only the dash is updated; the zoom and camera steps below
            // need the map.
            howFar(location);
            return;
        }

        //Enable zoom auto-adjustment
        if (AUTO_ZOOM) {
            float mPodgZooma = 2.0f; // Oddalenie wybranych detali, aby ich nie chować za znacznikiem
            // Accuracy is a radius in metres; doubling it makes the view wider, so the area around
            // the fix is not hidden behind the marker.
            float accuracyRange = location.getAccuracy() * mPodgZooma;

            // Zoom is log2(equator / (metres shown per 256 px)) − 3, using the shorter screen
            // side. For example, 10 m accuracy (20 m range) on 1080 px gives about 20.0.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // 40075004 - approximate equator length in meters
            zoomLevel = (float) (Math.log(40075004L / (accuracyRange / Math.min(metrics.widthPixels, metrics.heightPixels) * 256.0)) / Math.log(2.0) - 3.0);

            // Speed caps the zoom: below 20 km/h at most 17, 20–49 at most 16, 50–79 at most 15,
            // 80–119 at most 14, and faster at most 13. For example, 20.0 at 100 km/h becomes 14.
            if (mSpeed > 119 && (zoomLevel > 13)) {
                zoomLevel = 13;
            } else if (mSpeed > 79 && mSpeed < 120 && ((zoomLevel > 14))) {
                zoomLevel = 14;
            } else if (mSpeed > 49 && mSpeed < 80 && ((zoomLevel > 15))) {
                zoomLevel = 15;
            } else if (mSpeed > 19 && mSpeed < 50 && (zoomLevel > 16)) {
                zoomLevel = 16;
            } else if (mSpeed < 20 && (zoomLevel > 17)) {
                zoomLevel = 17;
            }

        } else {

            // In manual zoom, the user's zoom is kept for the next camera update and for onStop's
            // save. Values of 3 or below are ignored, so a zoomed-out map does not overwrite the
            // stored level.
            if (map.getCameraPosition().zoom > 3f) {
                zoomLevel = map.getCameraPosition().zoom;
            }

        }

        // With auto zoom on, the my-location and zoom controls are hidden so the user cannot fight
        // the automatic camera.
        if (AUTO_ZOOM) {
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
        } else {
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(true);
        }

        if (MAP_UPDATE) {

            // Auto-centre also turns the map to the direction of travel; auto-zoom alone moves and
            // zooms with no rotation.
            if (AUTO_CENTER) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(), location.getLongitude()))
                        .zoom(zoomLevel)
                        .bearing(location.getBearing())
                        .tilt(map.getCameraPosition().tilt)
                        .build();

                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else if (AUTO_ZOOM) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(), location.getLongitude()))
                        .zoom(zoomLevel)
                        .tilt(map.getCameraPosition().tilt)
                        .build();

                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

        }

        // Smooth down things... The database scan runs 300 ms after the fix, posted to the main
        // looper, so the thread that delivered the fix is not held meanwhile.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // Find nearest Mileposts and show stats into Dash
                howFar(location);
            }
        }, 300);
    }

    /**
     * Shows a long toast unless the message is empty, and plays a sound for type 1 or 2; any other
     * type is silent.
     */
    public static void popup(String message, int type) {

        if (!message.isEmpty()) {
            Toast.makeText(fa, message, Toast.LENGTH_LONG).show();
        }

        MediaPlayer player = null;
        if (type == 1) {
            player = MediaPlayer.create(fa, R.raw.etcs_cocoo_short);
        } else if (type == 2) {
            player = MediaPlayer.create(fa, R.raw.ects_ack);
        }
        if (player != null) {
            // Each player releases itself when playback completes. MediaPlayer.create returns null
            // on failure, which the check above handles.
            player.setOnCompletionListener(MediaPlayer::release); // released once played
            player.start();
        }

    }

    // What's the MP, bro?
    public void howFar(Location currentLocation) {
        // Scans every milepost row for the one closest to the fix (or uses the manual HM row),
        // then fills the dash, the target line and the arrow. The database is opened and closed on
        // each call.
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        dbLocation = new Location("db");
        taLocation = new Location("db");

        // The magnetic declination at the fix is added to the relative bearing below.
        GeomagneticField gmf = new GeomagneticField((float) currentLocation.getLatitude(),
                (float) currentLocation.getLongitude(),
                (float) currentLocation.getAltitude(),
                System.currentTimeMillis());

        float distance = 0;
        float bearing = 0;
        int idRekord = 0; // ISK Milepost - this should contain ID of closest mp in DB

        SQLiteDatabase db = null;
        Cursor cursor = null;
        Cursor cursor2 = null;

        try {
            db = dbHelper.getReadableDatabase();
            // Every row is read on each call, so the cost grows with the size of the isk table.
            cursor = db.rawQuery("select _id,Latitude,Longitude from isk", null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    dbLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
                    dbLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));

                    // A fix with latitude or longitude of 0 is skipped, so idRekord stays 0 and no
                    // nearest row is chosen.
                    if (currentLocation.getLatitude() != 0 && currentLocation.getLongitude() != 0) {

                        // An id of 0 marks "no candidate yet", so the first row with a valid
                        // position always becomes the first nearest milepost. After that, a row
                        // only wins if it is strictly closer.
                        if (idRekord == 0 || (distance > dbLocation.distanceTo(currentLocation))) {
                            distance = dbLocation.distanceTo(currentLocation);
                            idRekord = cursor.getInt(cursor.getColumnIndex("_id"));
                        }

                    }

                } while (cursor.moveToNext());
            }

            // Only HM decides the target here. A negative HM other than -1 takes neither branch,
            // and the scan result stands.
            if (HM == -1) {

                // The green text colour doubles as the manual-mode flag read below; turning HM off
                // restores white.
                if (dNearestMP.getCurrentTextColor() == Color.parseColor("#ff99cc00")) {
                    dNearestMP.setTextColor(Color.WHITE);
                }

            } else if (HM >= 0) {

                // Below 394.7, the hectometre maps straight to a row id: id = round(HM*10) + 1.
                // For example, 229.6 gives 2296 and then id 2297. At 394.7 or more, the nearest
                // milepost found by the scan is kept.
                if (HM < 394.7) {
                    dNearestMP.setTextColor(Color.parseColor("#ff99cc00"));
                    idRekord = Math.round(HM * 10) + 1;
                }
            }


            // With idRekord 0 (no valid fix and no HM), no row normally matches and the dash keeps
            // its old texts.
            cursor2 = db.rawQuery("select * from isk where _id=?", new String[]{String.valueOf(idRekord)});

            if (cursor2 != null) {
                if (cursor2.moveToFirst()) {
                    taLocation.setLatitude(cursor2.getDouble(cursor2.getColumnIndex("Latitude")));
                    taLocation.setLongitude(cursor2.getDouble(cursor2.getColumnIndex("Longitude")));

                    // In manual mode the scan's distance belongs to the nearest row, so it is
                    // recomputed against the chosen target.
                    if (dNearestMP.getCurrentTextColor() == Color.parseColor("#ff99cc00")) {
                        distance = currentLocation.distanceTo(taLocation);
                    }

                    // For example, 12345 m shows "12km", 2345 m shows "2.3km" and 1000 m shows
                    // "1000m". String.format uses the default locale, so the decimal separator
                    // follows the device.
                    if (distance > 10000) { // Show whole km above 10km
                        dDistanceMP.setText(String.format("%1$.0fkm", (distance / 1000)));
                    } else if (distance > 1000 && distance < 10001) { // Display just 1 decimal if distance below 10km
                        dDistanceMP.setText(String.format("%1$.1fkm", (distance / 1000)));
                    } else { // Show meters below 1000m
                        dDistanceMP.setText(String.format("%1$.0fm", distance));
                    }
                    // Whole metres, read by the LOC payload.
                    dDistanceMP.setTag((int) distance); // Store distance in Tag cause Transponder may send it with LOC object

                    dNearestMP.setText(cursor2.getString(cursor2.getColumnIndex("Kilometer")));
                    dType.setText(cursor2.getString(cursor2.getColumnIndex("Type")));

                    // bearingTo gives −180..180. For example, a target at −30 while heading 90
                    // gives −120, plus 360 is 240, plus a declination of 6 is 246.
                    bearing = currentLocation.bearingTo(taLocation);
                    bearing = bearing - currentLocation.getBearing();
                    while (bearing < 0)
                        bearing+= 360;
                    bearing += gmf.getDeclination();

                    // Once the line exists, only its points change, so the user's visibility
                    // choice is kept.
                    if (lineTo != null) { // Draw a line between two points of MapActivity
                        lineTo.setPoints(Arrays.asList(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), new LatLng(taLocation.getLatitude(), taLocation.getLongitude())));
                    } else if (map != null) {
                        lineTo = map.addPolyline(new PolylineOptions()
                                .add(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), new LatLng(taLocation.getLatitude(), taLocation.getLongitude()))
                                .width(25)
                                .color(0xdd8080ff) // Semi-transparent line color
                                .visible(sharedPref.getBoolean("LINE_TO", true))
                        );
                    }

                    mRemarks = cursor2.getString(cursor2.getColumnIndex("Remarks"));
                    vDrog = cursor2.getFloat(cursor2.getColumnIndex("Vdrog"));

                    // Portrait shows track speed and current speed separately; landscape shows one
                    // text with the track speed divided by ten, for example vDrog 120 gives "[12
                    // ]".
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        dVd.setText(String.format("%1.0fkm/h", vDrog));
                        dSpeed.setText(String.format("%1dkm/h", (int) mSpeed));
                    } else {
                        dSpeed.setText(String.format("%1dkm/h [%2d ]", (int) mSpeed, (int) (vDrog / 10f)));
                    }
                }

                // Feed Milepost data to transmit by transponder
                if (TR_ENABLED) {
                    // With transponding on, dbLocation ends up at the fix; the repeating task only
                    // requires it to be non-null.
                    dbLocation.setLatitude(currentLocation.getLatitude());
                    dbLocation.setLongitude(currentLocation.getLongitude());
                }

                // The tag is the whole-degree bearing. Neighbouring bands overlap by about a
                // degree and the first matching branch wins, for example 11.5 gives arrow_0 and
                // 246 gives arrow_247. Values above 348, including those above 360 after
                // declination, give arrow_0.
                mBearingTo.setTag((int) bearing);

                // Arrow angle separator by 22.5deg
                if (bearing < 12 || bearing > 348) {
                    mBearingTo.setBackgroundResource(R.drawable.arrow_0);
                } else if (bearing > 11 && bearing < 33) {
                    mBearingTo.setBackgroundResource(R.drawable.arrow_22);
                } else if (bearing > 32 && bearing < 57) {
                    mBearingTo.setBackgroundResource(R.drawable.arrow_45);
                } else if (bearing > 56 && bearing < 79) {
                    mBearingTo.setBackgroundResource(R.drawable.arrow_67);
                } else if (bearing > 78 && bearing < 102) {
                    mBearingTo.setBackgroundResource(R.drawable.arrow_90);
                } else if (bearing > 101 && bearing < 124) {
                    mBearingTo.setBackgroundResource(R.drawable.arrow_112);
                } else if (bearing > 123 && bearing < 147) {
                    mBearingTo.setBackgroundResource(R.drawable.arrow_135);
                } else if (bearing > 146 && bearing < 169) {
                    mBearingTo.setBackgroundResource(R.drawable.arrow_157);
                } else if (bearing > 168 && bearing < 192) {
                    mBearingTo.setBackgroundResource(R.drawable.arrow_180);
                } else if (bearing > 191 && bearing < 214) {
                    mBearingTo.setBackgroundResource(R.drawable.arrow_202);
                } else if (bearing > 213 && bearing < 237) {
                    mBearingTo.setBackgroundResource(R.drawable.arrow_225);
                } else if (bearing > 236 && bearing < 259) {
                    mBearingTo.setBackgroundResource(R.drawable.arrow_247);
                } else if (bearing > 258 && bearing < 282) {
                    mBearingTo.setBackgroundResource(R.drawable.arrow_270);
                } else if (bearing > 281 && bearing < 304) {
                    mBearingTo.setBackgroundResource(R.drawable.arrow_292);
                } else if (bearing > 303 && bearing < 327) {
                    mBearingTo.setBackgroundResource(R.drawable.arrow_315);
                } else if (bearing > 326 && bearing < 349) {
                    mBearingTo.setBackgroundResource(R.drawable.arrow_337);
                } else {
                    mBearingTo.setBackgroundResource(R.drawable.arrow_none);
                }
            }

        } catch (Exception e) {
            // Any failure while scanning or updating views is printed, and the rest of the updates
            // are skipped for this fix.
            e.printStackTrace();
        } finally {
            // Both cursors are closed first, then the helper and the database, even when the scan
            // threw.
            if (cursor != null) cursor.close();
            if (cursor2 != null) cursor2.close();
            try {
                dbHelper.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }

    /**
     * Ticks the map-type item that matches the MAP_TYPE read in onCreate; unknown values tick the
     * standard map.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);

        if (MAP_TYPE.equals("MAP_TYPE_HYBRID")) {
            menu.findItem(R.id.map_type_hyb).setChecked(true);
        } else if (MAP_TYPE.equals("MAP_TYPE_SATELLITE")) {
            menu.findItem(R.id.map_type_sat).setChecked(true);
        } else if (MAP_TYPE.equals("MAP_TYPE_TERRAIN")) {
            menu.findItem(R.id.map_type_ter).setChecked(true);
        } else {
            menu.findItem(R.id.map_type_std).setChecked(true);
        }

        return true;
    }

    /**
     * Station items only set HM, and the next howFar call picks it up. Other items open screens,
     * show the HM dialog or switch and save the map type.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences.Editor editor = sharedPref.edit();

        AlertDialog.Builder builder;
        final EditText inputHM;

        switch (item.getItemId()) {
            // Each preset lies below 394.7, so it always selects a row. For example, 3.1 gives
            // round(31) + 1 = 32.
            case R.id.KM_St:
                HM = 229.6f;
                return true;
            case R.id.KM_Bo:
                HM = 386.8f;
                return true;
            case R.id.KM_Sd:
                HM = 315f;
                return true;
            case R.id.KM_Zr:
                HM = 362.4f;
                return true;
            case R.id.KM_Gl:
                HM = 271f;
                return true;
            case R.id.KM_Dr:
                HM = 178.6f;
                return true;
            case R.id.KM_Rc:
                HM = 255.7f;
                return true;
            case R.id.KM_Gr:
                HM = 239f;
                return true;
            case R.id.KM_Lc:
                HM = 296.5f;
                return true;
            case R.id.KM_Jo:
                HM = 368.4f;
                return true;
            case R.id.KM_Bg:
                HM = 107.6f;
                return true;
            case R.id.KM_SP:
                HM = 393.4f;
                return true;
            case R.id.KM_Hr:
                HM = 3.1f;
                return true;
            case R.id.KM_WBa:
                HM = 196.1f;
                return true;
            case R.id.KM_Ni:
                HM = 211.0f;
                return true;
            case R.id.KM_Wb:
                HM = 18.2f;
                return true;
            case R.id.KM_Kp:
                HM = 336.3f;
                return true;
            case R.id.KM_Mc:
                HM = 36.6f;
                return true;
            case R.id.KM_Zd:
                HM = 64.1f;
                return true;
            case R.id.KM_Jr:
                HM = 44.0f;
                return true;
            case R.id.KM_ZM:
                HM = 53.7f;
                return true;
            case R.id.KM_ZT:
                HM = 86.7f;
                return true;
            case R.id.KM_Pu:
                HM = 159.3f;
                return true;
            case R.id.KM_ZB:
                HM = 59.5f;
                return true;
            case R.id.KM_Sc:
                HM = 76.4f;
                return true;
            case R.id.KM_HD:
                HM = 140.0f;
                return true;

            case R.id.mInfo:
                Intent mInfo = new Intent(this, InfoActivity.class);
                mInfo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mInfo);
                return true;

            case R.id.mAbout:

                Intent mAbout = new Intent(this, AboutActivity.class);
                startActivity(mAbout);
                return true;

            case R.id.mRules:
                Intent mRules = new Intent(this, RulesActivity.class);
                mRules.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mRules);
                return true;

            case R.id.mFaq:
                Intent mFaq = new Intent(this, FaqActivity.class);
                mFaq.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mFaq);
                return true;

            case R.id.mSettings2:
                startActivity(new Intent(this, SettingsActivity2.class));
                return true;

            // Dialog for typing a hectometre. OK stores a parsed value; "Zeruj" sets HM back to
            // -1.
            case R.id.mSetKM:
                // Set HM dialog
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Podaj hektometr:");
                inputHM = new EditText(this);
                builder.setView(inputHM);
                // The raw input type allows digits and a decimal separator on the number keyboard.
                inputHM.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                inputHM.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                inputHM.setFocusable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                if (inputHM.getText().length() > 0) {
                                    // A decimal comma is read as a point; non-numeric text leaves HM as it was.
                                    try {
                                        HM = Float.parseFloat(inputHM.getText().toString().replace(',', '.'));
                                    } catch (NumberFormatException e) {
                                        // not a number: HM stays
                                    }
                                }

                                dialog.dismiss();
                            }
                    });

                builder.setNegativeButton("Zeruj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HM = -1;

                        dialog.dismiss();
                    }
                });

                builder.show();
                return true;

            // Reuses the intent built in onCreate, with its CLEAR_TOP flag.
            case R.id.mOldSchool:
                startActivity(locationIntent);
                return true;

            // Each map-type item applies at once when the map exists, ticks itself and saves the
            // choice for loadMap's next run.
            case R.id.map_type_hyb:

                if (map != null) {
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }

                item.setChecked(true);

                // commit writes synchronously before the handler returns.
                editor.putString("MAP_TYPE", "MAP_TYPE_HYBRID");
                editor.commit();

                return true;

            case R.id.map_type_sat:

                if (map != null) {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }

                item.setChecked(true);

                editor.putString("MAP_TYPE", "MAP_TYPE_SATELLITE");
                editor.commit();

                return true;

            case R.id.map_type_std:

                if (map != null) {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }

                item.setChecked(true);

                editor.putString("MAP_TYPE", "MAP_TYPE_NORMAL");
                editor.commit();

                return true;

            case R.id.map_type_ter:

                if (map != null) {
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }

                item.setChecked(true);

                editor.putString("MAP_TYPE", "MAP_TYPE_TERRAIN");
                editor.commit();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only the two listed causes show a toast; any other cause is ignored.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        if (cause == CAUSE_SERVICE_DISCONNECTED) {
            Toast.makeText(this, "Utracono połączenie z siecią Internet. Poczekaj aby złapać lepszy zasięg sieci...", Toast.LENGTH_SHORT).show();
        } else if (cause == CAUSE_NETWORK_LOST) {
            Toast.makeText(this, "Utraciłem zasięg z siecią. Złap co najmniej jedną kreskę... na wyświetlaczu!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * onActivityResult reconnects only if the resolution activity returns RESULT_OK.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        /*
         * Google Play services can resolve some errors it detects.
         * If the error has a resolution, try sending an Intent to
         * start a Google Play services activity that can resolve
         * error.
         */
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(
                        this,
                        CONNECTION_FAILURE_RESOLUTION_REQUEST);
                /*
                 * Thrown if Google Play services canceled the original
                 * PendingIntent
                 */
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        } else {
        /*
         * If no resolution is available, display a toast to the
         * user with the error.
         */
            Toast.makeText(getApplicationContext(), "Usługa lokalizacji nie działa prawidłowo. Nie jestem w stanie Cię zlokalizować!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used to calculate Last Message receive from Transponder
     **/

    public static String getLastMessageTime() {

        // For example, 3725 seconds gives 1, 2 and 5, formatted as "1:02:05".
        int hrs = seconds / 3600;
        int mins  = (seconds % 3600) / 60;
        int secs  = seconds % 60;

        // Under 15 s the text is white, 15–29 green, 30–59 yellow, and 60 s or more red. runTimer
        // reads the colour right after this call.
        if (seconds < 15) {
            mStatusColor = Color.WHITE;
        } else if (seconds > 14 && seconds < 30) {
            mStatusColor = Color.GREEN;
        } else if (seconds > 29 && seconds < 60) {
            mStatusColor = Color.YELLOW;
        } else {
            mStatusColor = Color.RED;
        }

        return String.format(Locale.getDefault(),"%d:%02d:%02d", hrs, mins, secs);
    }

    /**
     * Static and bound to the main looper, so runTimer can be called from any thread and its
     * runnable always touches views on the main thread.
     */
    private static final Handler timerHandler = new Handler(Looper.getMainLooper());

    /**
     * Adds one to seconds every second on the main looper. The runnable re-posts itself; a new
     * start removes the one posted before, so one timer runs.
     */
    public static void runTimer()
    {
        timerHandler.removeCallbacksAndMessages(null);

        timerHandler.post(new Runnable() {
            @Override
            public void run()
            {
                seconds = seconds + 1;
                // Needs fa to be a MapActivity; each tick writes the formatted time and colour
                // into its status view.
                TextView status = ((MapActivity) fa).mStatus;
                status.setText(getLastMessageTime());
                status.setTextColor(mStatusColor);
                timerHandler.postDelayed(this, 1000);
            }
        });
    }

    /** Runs isConnected off the UI thread, which the ping would block, and warns on it when offline. */
    private void warnIfOffline() {
        // A new thread per call keeps the blocking ping off the UI thread; the toast is posted
        // back with runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                if (!isConnected()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Brak dostępu do internetu lub serwera - wysyłanie komunikatów nie jest możliwe. Spróbuj później.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reachability is checked by running one ping to the status server, and the call blocks until
     * ping exits (warnIfOffline calls it off the UI thread). An exit code of 0 means reachable.
     */
    public boolean isConnected() {
        Runtime runtime = Runtime.getRuntime();

        try {
            // Any non-zero exit code, an interrupt or an IOException while starting ping makes the
            // method return false.
            Process ipProcess = runtime.exec("ping -c 1 status-server.example");
            int r = ipProcess.waitFor();

            if (r == 0) return true;

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

}
