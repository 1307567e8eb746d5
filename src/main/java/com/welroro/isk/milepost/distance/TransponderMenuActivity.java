/*
 * Lists the people currently in Transponder's shared spotter array in a ListView. The title gives
 * their count with the Polish word form and the remote status tag of whichever of MapActivity or
 * LocationActivity is active. A change listener registered on Transponder.SpotterWrapper calls
 * populateListViewfinal to redraw the list whenever that data changes, until onDestroy removes it.
 * Tapping an entry passes that person's position to MapActivity.showOnMap when the map is active,
 * then closes the menu; another button replaces this screen with the messages screen.
 */
package com.welroro.isk.milepost.distance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.welroro.isk.milepost.distance.util.Spotter;
import com.welroro.isk.milepost.distance.util.SpotterAdapter;

public class TransponderMenuActivity extends AppCompatActivity {
    /**
     * Static view and activity references, so other code can reach them without an instance; each
     * new menu overwrites them.
     */
    public static TextView b_titleBar;
    public static Activity fa;
    public static ListView bLV1;
    public static boolean appIsActive = false;

    private ImageButton bib_messages;
    private ImageButton bib_close;

    private static SpotterAdapter customAdapter; // used by populateListViewfinal()
    private Transponder.ChangedListener listener; // registered in onCreate, removed in onDestroy

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transponder_menu);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        fa= this;
        // Set already in onCreate, not only in onResume, so the flag is true while the screen is
        // still being built.
        appIsActive = true;

        bib_close = findViewById(R.id.xb_close);
        bib_messages =  findViewById(R.id.xb_send);

        b_titleBar = findViewById(R.id.m_titleBar);
        bLV1 = findViewById(R.id.LV2);

        customAdapter = new SpotterAdapter(this, R.layout.activity_transponder_menu, Transponder.SpotterWrapper.getArray());
        bLV1.setAdapter(customAdapter);

        // The remote status is the tag of the active MapActivity's menu control, else
        // LocationActivity's, else "-". MapActivity is checked first, so it wins if both flags are
        // set.
        String sts = "-";
        if (MapActivity.appIsActive) {
            sts = MapActivity.dTransponderMenu.getTag().toString();
        } else if (LocationActivity.appIsActive) {
            sts = LocationActivity.mTransponderMenu.getTag().toString();
        }

        // Picks the Polish word form for the count: 0 gives a no-one text, 1 "osoba", 2 to 4
        // "osoby", 5 and more "osób". Example: 3 entries with no map or location screen active
        // give "Ty + 3 osoby (zdalnie: -)".
        if (Transponder.SpotterWrapper.getArray().size() == 0) {
            b_titleBar.setText("Aktualnie na LHS: Brak innych osób (zdalnie: " + sts + ")");
        } else if (Transponder.SpotterWrapper.getArray().size() == 1) {
            b_titleBar.setText("Aktualnie na LHS: Ty + " + Transponder.SpotterWrapper.getArray().size() + " osoba" + " (zdalnie: " + sts + ")");
        } else if (Transponder.SpotterWrapper.getArray().size() > 1 && Transponder.SpotterWrapper.getArray().size() < 5) {
            b_titleBar.setText("Aktualnie na LHS: Ty + " + Transponder.SpotterWrapper.getArray().size() + " osoby" + " (zdalnie: " + sts + ")");
        } else {
            b_titleBar.setText("Aktualnie na LHS: Ty + " + Transponder.SpotterWrapper.getArray().size() + " osób" + " (zdalnie: " + sts + ")");
        }

        bLV1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

                if (MapActivity.appIsActive) {
                    // The row id is used as the index into the spotter array, so ids must equal
                    // list positions for the right person to be picked.
                    Spotter spData = Transponder.SpotterWrapper.getArray().get((int) id);

                    // A latitude or longitude of exactly 0 counts as no exact location; for
                    // example (50.1, 0.0) shows the toast instead of moving the map.
                    if (spData.getPosition().latitude != 0 && spData.getPosition().longitude != 0) {
                        MapActivity.showOnMap(new LatLng(spData.getPosition().latitude, spData.getPosition().longitude));
                    } else {
                        Toast.makeText(fa, "Użytkownik nie podaje dokładnej lokalizacji.", Toast.LENGTH_SHORT).show();
                    }
                }

                // The menu closes after any tap, whether or not MapActivity is active.
                finish();
            }
        });

        bib_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bib_messages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent = new Intent(fa, TransponderMessagesActivity.class);
               finish();
               startActivity(intent);
            }
        });

        // kod dodany do listenera w celu obsługi 'liveData' typu user-defined
        Transponder.SpotterWrapper.addMyValueListener(listener = new Transponder.ChangedListener() {
            @Override
            public void OnMyValueChanged() {
                populateListViewfinal();  // odświeżenie ListView zawartością 'live data'
            }
        });

        // Initial refresh, so the list reflects the array as it stands once the listener is in
        // place.
        populateListViewfinal();  // uzupełnienie ListView danymi programowo
    }

    @Override
    protected void onPause () {
        super.onPause();
        appIsActive = false;
    }

    @Override
    protected void onResume () {
        super.onResume();
        appIsActive = true;
    }

    @Override
    protected void onStop () {
        appIsActive = false;
        super.onStop();
    }

    @Override
    protected void onStart () {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops the shared wrapper from calling into a destroyed activity and
        // keeping it referenced.
        Transponder.SpotterWrapper.removeMyValueListener(listener);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Only notifies the adapter, which was built over the list from getArray() and re-reads it;
     * the title count set in onCreate is not recomputed.
     */
    protected void populateListViewfinal () {

        // odświeżenie listy spotterów
        customAdapter.notifyDataSetChanged();
    }
}
