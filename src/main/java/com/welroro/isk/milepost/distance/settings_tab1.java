/*
 * Shows four map display settings, two switches and two checkboxes, as one settings tab. Each is
 * loaded from the app's private shared preferences when the view is created. Each is written back
 * under its own key as soon as it is tapped. Each listener saves the widget's current checked
 * state with a synchronous commit, so the value is stored before the handler returns.
 */
package com.welroro.isk.milepost.distance;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

public class settings_tab1 extends Fragment {

    private View view;
    SharedPreferences sharedPref;
    private Switch bAutoZoom, bMapCenter;
    private CheckBox tShowKM,tShowST;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.settings_tab1, container, false);

        // The preferences file is named by the preference_file_key string resource. getActivity()
        // is expected to be non-null here, which holds while the fragment is attached during
        // onCreateView.
        sharedPref = this.getActivity().getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        bAutoZoom = view.findViewById(R.id.pAutoZoom);
        bMapCenter = view.findViewById(R.id.pMapCenter);

        tShowKM = view.findViewById(R.id.toogle_showKM);
        tShowST = view.findViewById(R.id.toggle_showST);


        // These defaults apply when a key has never been written: auto zoom, auto center and
        // stations are on, and kilometer markers are off.
        bAutoZoom.setChecked(sharedPref.getBoolean("AUTO_ZOOM",true));
        bMapCenter.setChecked(sharedPref.getBoolean("AUTO_CENTER",true));
        tShowKM.setChecked(sharedPref.getBoolean("SHOW_KM",false));
        tShowST.setChecked(sharedPref.getBoolean("SHOW_STATIONS",true));



        //Mapas
        tShowKM.setOnClickListener(new View.OnClickListener() { //show kilometers on Map
            @Override
            public void onClick(View v) {
                // For a checkable widget the click listener runs after the state has toggled, so
                // isChecked() already returns the new value to save.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("SHOW_KM", tShowKM.isChecked()); //zapisz ustawienie
                // commit() writes to disk synchronously on the main thread and returns whether it
                // succeeded; that result is ignored here.
                editor.commit();

            }
        });

        //Mapas
        tShowST.setOnClickListener(new View.OnClickListener() { //show Stations on Map
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("SHOW_STATIONS", tShowST.isChecked()); //zapisz ustawienie
                editor.commit();

            }
        });

        //Mapas
        bAutoZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("AUTO_ZOOM", bAutoZoom.isChecked()); //zapisz ustawienie
                editor.commit();

            }
        });
        //Mapas
        bMapCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("AUTO_CENTER", bMapCenter.isChecked()); //zapisz ustawienie
                editor.commit();

            }
        });


        //Return view

        return view;
    }




}
