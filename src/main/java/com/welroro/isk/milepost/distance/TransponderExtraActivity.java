/*
 * Lets the user compose an extra text report and send it through Transponder. An agent, a message,
 * a trail type and a kilometer value are picked on screen, joined with semicolons and passed as an
 * "XMSG" request. A second button asks for confirmation and then sends an "XCANCEL" request for
 * the chosen agent. The kilometer can be typed, or filled from a fixed place-to-kilometer table
 * when the list option is checked. Form choices are restored from SharedPreferences in onCreate
 * and written back by saveSettings on send and in onStop, so the form reopens as it was left.
 */
package com.welroro.isk.milepost.distance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

public class TransponderExtraActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance and readable without one; it is true only between
     * onResume and onPause, and onStop clears it again.
     */
    public static boolean appIsActive = false;

    private EditText xKilometer;
    private EditText xMessage;
    private Spinner xAgent;
    private Spinner xPlaces;
    private Spinner xTrailType;
    private RadioButton xDefinedList;
    private RadioButton xDefinedKilometer;

    private ImageButton bib_close;
    private ImageButton bib_send;
    private ImageButton bib_cancel;
    private ImageButton bib_lhs_wsh;
    private ImageButton bib_lhs_wsg;
    private ImageButton bib_lhs_x;
    private ImageButton bib_n_west;
    private ImageButton bib_n_east;

    /**
     * Activity reference for the anonymous listeners, where this would mean the listener itself;
     * the cancel dialog is built on it because an AlertDialog needs an activity context rather
     * than the application context.
     */
    private Activity fa;

    private SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_extra);
        // Stretches the window to fill the screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        fa= this;

        xKilometer = findViewById(R.id.xKilometer);
        xMessage = findViewById(R.id.xMessage);
        xAgent = findViewById(R.id.xAgent);
        xPlaces = findViewById(R.id.xPlaces);
        xTrailType = findViewById(R.id.xTrailType);
        xDefinedList = findViewById(R.id.xDefinedList);
        xDefinedKilometer = findViewById(R.id.xDefinedKilometer);

        bib_close = findViewById(R.id.xb_close);
        bib_send = findViewById(R.id.xb_send);
        bib_cancel = findViewById(R.id.xb_cancel);
        bib_lhs_wsh = findViewById(R.id.xb_lhs_wsh);
        bib_lhs_wsg = findViewById(R.id.xb_lhs_wsg);
        bib_lhs_x = findViewById(R.id.xb_lhs_x);
        bib_n_west = findViewById(R.id.xb_n_west);
        bib_n_east = findViewById(R.id.xb_n_east);

        sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Restores the last saved form using the same keys saveSettings writes. On first run the
        // defaults are the first item of each spinner, both radio buttons checked and kilometer
        // "000.0". The positions are applied before any listener below is attached.
        xAgent.setSelection(sharedPref.getInt("XTRA_AG", 0));
        xTrailType.setSelection(sharedPref.getInt("XTRA_TT", 0));
        xPlaces.setSelection(sharedPref.getInt("XTRA_PL", 0));
        xDefinedList.setChecked(sharedPref.getBoolean("XTRA_DL", true));
        xDefinedKilometer.setChecked(sharedPref.getBoolean("XTRA_DK", true));
        xKilometer.setText(sharedPref.getString("XTRA_KM", "000.0"));

        // Tapping the kilometer field switches to manually entered kilometer mode on ACTION_UP;
        // returning false lets the EditText still handle the touch, so it gets focus and the
        // keyboard.
        xKilometer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(MotionEvent.ACTION_UP == event.getAction()){
                    xDefinedKilometer.setChecked(true);
                }
                return false;
            }
        });

        // Unlike the kilometer field, this reacts to every touch event, not just the release;
        // returning false keeps the spinner's own handling, so its dropdown still opens.
        xTrailType.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                xDefinedKilometer.setChecked(true);
                return false;
            }
        });

        // Fills the kilometer field from a fixed table of place labels, but only while the list
        // mode radio button is checked; otherwise a typed kilometer is left alone. A label with no
        // case here also leaves the field unchanged. Example: choosing "Bukowno LHS" in list mode
        // sets the field to "386.4".
        xPlaces.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id ) {
                if (xDefinedList.isChecked()) {
                    // Matching is on the item's exact text, so if a spinner entry's wording,
                    // diacritics or punctuation change, its case here no longer matches.
                    switch (xPlaces.getSelectedItem().toString()) {
                        case "0.0": xKilometer.setText("0.0");
                            break;
                        case "Miączyn LHS": xKilometer.setText("36.8");
                        break;
                        case "Bukowno LHS": xKilometer.setText("386.4");
                        break;
                        case "Olkusz Os.": xKilometer.setText("378.0");
                        break;
                        case "Biłgoraj LHS": xKilometer.setText("107.2");
                            break;
                        case "Huta Deręgowska LHS": xKilometer.setText("140.4");
                            break;
                        case "Kępie LHS": xKilometer.setText("335.8");
                            break;
                        case "Drozdów LHS": xKilometer.setText("179.2");
                            break;
                        case "Grzybów LHS": xKilometer.setText("238.6");
                            break;
                        case "Hrubieszów LHS": xKilometer.setText("3.1");
                            break;
                        case "Jarosławiec": xKilometer.setText("44.0");
                            break;
                        case "Jaroszowiec Olk.": xKilometer.setText("368.6");
                            break;
                        case "Łączyn LHS": xKilometer.setText("295.9");
                            break;
                        case "Niekrasów LHS": xKilometer.setText("210.9");
                            break;
                        case "Gołuchów LHS": xKilometer.setText("270.7");
                            break;
                        case "Raczyce LHS": xKilometer.setText("255.1");
                            break;
                        case "Sędziszów LHS": xKilometer.setText("314.6");
                            break;
                        case "Sędziszów Os.": xKilometer.setText("317.6");
                            break;
                        case "Sławków LHS": xKilometer.setText("394.6");
                            break;
                        case "Staszów LHS": xKilometer.setText("230.2");
                            break;
                        case "Szczebrzeszyn LHS": xKilometer.setText("77.1");
                            break;
                        case "Werbkowice LHS": xKilometer.setText("18.9");
                            break;
                        case "Wola Baranowska LHS": xKilometer.setText("195.7");
                            break;
                        case "Zamość Bortatycze LHS": xKilometer.setText("59.5");
                            break;
                        case "Zamość Płn. LHS": xKilometer.setText("53.7");
                            break;
                        case "Zarzecze LHS": xKilometer.setText("362.4");
                            break;
                        case "Zawada": xKilometer.setText("64.7");
                            break;
                        case "Most na rz. San": xKilometer.setText("146.3");
                            break;
                        case "Most na rz. Wisła": xKilometer.setText("205.1");
                            break;
                        case "Most na rz. Nida": xKilometer.setText("283.0");
                            break;
                        case "Most na rz. Biała Przemsza": xKilometer.setText("392.0");
                            break;
                        case "Puszcza LHS": xKilometer.setText("158.8");
                            break;
                    }

                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // These five preset buttons each overwrite the whole message field with a fixed text and
        // leave the other fields as they are.
        bib_lhs_wsh.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

             xMessage.setText("Pociąg LHS w kierunku zachodnim.");

         }
        });

        bib_lhs_wsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                xMessage.setText("Pociąg LHS w kierunku wschodnim (Granica)");

            }
        });

        bib_lhs_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                xMessage.setText("Krzyżowanie pociągów LHS");

            }
        });

        bib_n_west.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                xMessage.setText("Pociąg po torze \"N\" w kier. zachodnim");

            }
        });

        bib_n_east.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                xMessage.setText("Pociąg po torze \"N\" w kier. wschodnim");

            }
        });

         bib_send.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

             // Saving first means the values just sent are what the form shows next time, even
             // though finish follows right away.
             saveSettings();
             Transponder myTransponder = new Transponder(getApplicationContext());
             // The payload is five fields joined by ';': agent, message, trail type, kilometer and
             // a literal 0. Example: agent A, message M, trail T and kilometer 12.3 give
             // "A;M;T;12.3;0". The message is inserted as typed, so any ';' in it becomes an extra
             // separator.
             myTransponder.transponder_req_send("XMSG", xAgent.getSelectedItem().toString() + ";" + xMessage.getText() + ";" + xTrailType.getSelectedItem().toString() + ";" +xKilometer.getText() + ";0");
             finish();

         }
        });

        bib_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Created before the dialog and declared final so the OK handler can capture it;
                // nothing is sent unless the user confirms.
                final Transponder myTransponder = new Transponder(getApplicationContext());

                AlertDialog.Builder alert = new AlertDialog.Builder(fa);
                alert.setTitle("Usunąć ostatnio wysłany komunikat?");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only the agent name goes with the cancel request, and it is read when OK
                        // is pressed, not when the dialog was opened.
                        myTransponder.transponder_req_send("XCANCEL", xAgent.getSelectedItem().toString());
                    }
                });

                alert.setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                // Unlike send and close, this leaves the activity open after either choice.
                alert.create().show();
            }
        });

        bib_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        updateSizeInfo();
    }
    protected void updateSizeInfo() {

    }

    protected void populateListViewfinal () {
    }

    /**
     * Uses the system-wide display density instead of this activity's resources, so it works from
     * static code without a Context. Example: 10 dp at density 2.75 is 27.5, which rounds to 28
     * px.
     */
    public static int dpToPx(final int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        float density = displayMetrics.density;
        return Math.round(dp * density);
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
        // Saving on every stop keeps the form when the user leaves by close, back or switching
        // apps; the send path also saved just before finishing, so it writes twice.
        saveSettings();
        appIsActive = false;
        super.onStop();
    }

    @Override
    protected void onStart () {
        super.onStart();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Stores spinner positions rather than their texts, plus the raw kilometer text; if a
     * spinner's entries are reordered, a restored position points at a different item.
     */
    protected void saveSettings() {
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("XTRA_AG", xAgent.getSelectedItemPosition());
        editor.putInt("XTRA_PL", xPlaces.getSelectedItemPosition());
        editor.putInt("XTRA_TT", xTrailType.getSelectedItemPosition());
        editor.putBoolean("XTRA_DL", xDefinedList.isChecked());
        editor.putBoolean("XTRA_DK", xDefinedKilometer.isChecked());
        editor.putString("XTRA_KM", xKilometer.getText().toString());

        // commit writes synchronously on the calling thread, so the values are stored before
        // onStop or the send handler carries on.
        editor.commit();
    }
}
