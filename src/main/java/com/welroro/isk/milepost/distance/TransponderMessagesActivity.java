package com.welroro.isk.milepost.distance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welroro.isk.milepost.distance.util.SpotterMessagesAdapter;

/**
 * Screen for browsing recent transponder messages and sending new ones. Its views and flags are
 * static so other screens and listeners can reach them; they point at the most recently created
 * instance.
 */
public class TransponderMessagesActivity extends AppCompatActivity {

    private ImageButton bib_close, bib_spotters,bib_cancel,bib_lhs_wsh,bib_lhs_wsg, bib_lhs_x,bib_n_west,bib_n_east, bib_test;// button on layout
    public static SpotterMessagesAdapter customAdapter;
    public static ListView bLV2;
    public static TextView m_titleBar,m_SpecialMessage;
    /**
     * True only between onResume and onPause/onStop. It is set early in onCreate too, so the flag
     * already holds before the first resume.
     */
    public static boolean appIsActive = false;
    public static Activity fa;
    private Transponder.ChangedListener listener; // registered in onCreate, removed in onDestroy

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        //First Run
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transponder_messages);

        // Forces full-screen size, which a dialog-styled theme would otherwise shrink to wrap its
        // content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);


        //Prepare variables
        fa= this;
        appIsActive = true;

        //prepare variables
        bib_close = findViewById(R.id.xb_close);
        bib_spotters = findViewById(R.id.xb_send);
        bib_cancel = findViewById(R.id.xb_cancel);
        bib_lhs_wsh = findViewById(R.id.xb_lhs_wsh);
        bib_lhs_wsg = findViewById(R.id.xb_lhs_wsg);
        bib_lhs_x = findViewById(R.id.xb_lhs_x);
        bib_n_west= findViewById(R.id.xb_n_west);
        bib_n_east = findViewById(R.id.xb_n_east);
        bib_test = findViewById(R.id.ib_test);

        m_titleBar = findViewById(R.id.m_titleBar); //Information about latest transponder message
        m_SpecialMessage = findViewById(R.id.specialMessage); //information about last message (special group only)
        bLV2 = findViewById(R.id.LV2); //ListView with transponder messages

        // The adapter is handed the shared wrapper array directly, so later notifyDataSetChanged
        // calls show entries added to that array after this point.
        customAdapter = new SpotterMessagesAdapter(this,R.layout.activity_transponder_messages,Transponder.SpotterMessagesWrapper.getArray());
        bLV2.setAdapter(customAdapter);

        // Prepare information about latest transponder messages in listView.
        int wynik = bLV2.getCount();
        // The count is taken once here, so the title does not change when the listener below adds
        // items.
        if (wynik == 0)
        {
            m_titleBar.setText("Ostatnie komunikaty (<3h): brak");
        }
        else
        {
            m_titleBar.setText("Ostatnie komunikaty (<3h): ("+wynik+")");
        }

        // set listener to Transponder listView: on click transponder message
        bLV2.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                //case 1: MapActivity is active: forward message to MapActivity and close this activity
                if (MapActivity.appIsActive)
                {
                    // The map looks the milepost up by its row id, km*10+1, so "123.4" arrives as "1235".
                    MapActivity.showKMOnMap(customAdapter.getItem(position).getType(),String.valueOf(Math.round(Float.parseFloat(customAdapter.getItem(position).getNearest_KM())*10)+1));
                }
                // The tap closes the screen even when no map is open, in which case it only
                // dismisses.
                finish(); //close this activity in any case.
            }
        });

        // set listener to transponder messages button:
        bib_lhs_wsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Transponder myTransponder = new Transponder(getApplicationContext()); //prepare transponder


                //case 1: MapActivity is active and MP is found: send message
                if (MapActivity.appIsActive && !MapActivity.dNearestMP.getText().toString().contains("000.0") && kmDistanceCheck())
                {
                    // The payload is semicolon separated: SYSTEM;code;type;milepost;distance. "km"
                    // in the distance text is replaced by "000", so "1.2km" becomes "1.2000".
                    myTransponder.transponder_req_send("MSG", "SYSTEM;LHS_WSH;"+MapActivity.dType.getText() + ";" + MapActivity.dNearestMP.getText() + ";" + MapActivity.dDistanceMP.getText().toString().replace("km", "000")); //send message to server
                }
                else if (LocationActivity.appIsActive && !LocationActivity.mNearestMP.getText().toString().contains("-") && kmDistanceCheck()) // case 2: LocationActivity is active and MP is found: send message
                {
                    myTransponder.transponder_req_send("MSG", "SYSTEM;LHS_WSH;"+LocationActivity.mType.getText() + ";" + LocationActivity.mNearestMP.getText() + ";" + LocationActivity.mDistanceMP.getText().toString().replace("km", "000")); //send message to server
                }
                // The screen closes even when nothing was sent.
                finish(); //close this activity
            }
        });

        // set listener to transponder messages button:
        bib_lhs_wsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Transponder myTransponder = new Transponder(getApplicationContext()); //prepare transponder


                //case 1: MapActivity is active and MP is found: send message
                if (MapActivity.appIsActive && !MapActivity.dNearestMP.getText().toString().contains("000.0") && kmDistanceCheck())
                {
                    myTransponder.transponder_req_send("MSG", "SYSTEM;LHS_WSG;"+MapActivity.dType.getText() + ";" + MapActivity.dNearestMP.getText() + ";" + MapActivity.dDistanceMP.getText().toString().replace("km", "000")); //send message to server
                }
                else if (LocationActivity.appIsActive && !LocationActivity.mNearestMP.getText().toString().contains("-") && kmDistanceCheck()) // case 2: LocationActivity is active and MP is found: send message
                {
                    myTransponder.transponder_req_send("MSG", "SYSTEM;LHS_WSG;"+LocationActivity.mType.getText() + ";" + LocationActivity.mNearestMP.getText() + ";" + LocationActivity.mDistanceMP.getText().toString().replace("km", "000")); //send message to server
                }
                finish(); //close this activity
            }
        });

        // set listener to transponder messages button:
        bib_lhs_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Transponder myTransponder = new Transponder(getApplicationContext()); //prepare transponder


                //case 1: MapActivity is active and MP is found: send message
                if (MapActivity.appIsActive && !MapActivity.dNearestMP.getText().toString().contains("000.0") && kmDistanceCheck())
                {
                    myTransponder.transponder_req_send("MSG", "SYSTEM;LHS_X;"+MapActivity.dType.getText() + ";" + MapActivity.dNearestMP.getText() + ";" + MapActivity.dDistanceMP.getText().toString().replace("km", "000")); //send message to server
                }
                else if (LocationActivity.appIsActive && !LocationActivity.mNearestMP.getText().toString().contains("-") && kmDistanceCheck()) // case 2: LocationActivity is active and MP is found: send message
                {
                    myTransponder.transponder_req_send("MSG", "SYSTEM;LHS_X;"+LocationActivity.mType.getText() + ";" + LocationActivity.mNearestMP.getText() + ";" + LocationActivity.mDistanceMP.getText().toString().replace("km", "000")); //send message to server
                }
                finish(); //close this activity
            }
        });

        // set listener to transponder messages button:
        bib_n_west.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Transponder myTransponder = new Transponder(getApplicationContext()); //prepare transponder


                //case 1: MapActivity is active and MP is found: send message
                if (MapActivity.appIsActive && !MapActivity.dNearestMP.getText().toString().contains("000.0") && kmDistanceCheck())
                {
                    myTransponder.transponder_req_send("MSG", "SYSTEM;N_WEST;"+MapActivity.dType.getText() + ";" + MapActivity.dNearestMP.getText() + ";" + MapActivity.dDistanceMP.getText().toString().replace("km", "000")); //send message to server
                }
                else if (LocationActivity.appIsActive && !LocationActivity.mNearestMP.getText().toString().contains("-") && kmDistanceCheck()) // case 2: LocationActivity is active and MP is found: send message
                {
                    myTransponder.transponder_req_send("MSG", "SYSTEM;N_WEST;"+LocationActivity.mType.getText() + ";" + LocationActivity.mNearestMP.getText() + ";" + LocationActivity.mDistanceMP.getText().toString().replace("km", "000")); //send message to server
                }
                finish(); //close this activity
            }
        });

        // set listener to transponder messages button:
        bib_n_east.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Transponder myTransponder = new Transponder(getApplicationContext()); //prepare transponder


                //case 1: MapActivity is active and MP is found: send message
                if (MapActivity.appIsActive && !MapActivity.dNearestMP.getText().toString().contains("000.0") && kmDistanceCheck())
                {
                    myTransponder.transponder_req_send("MSG", "SYSTEM;N_EAST;"+MapActivity.dType.getText() + ";" + MapActivity.dNearestMP.getText() + ";" + MapActivity.dDistanceMP.getText().toString().replace("km", "000")); //send message to server
                }
                else if (LocationActivity.appIsActive && !LocationActivity.mNearestMP.getText().toString().contains("-") && kmDistanceCheck()) // case 2: LocationActivity is active and MP is found: send message
                {
                    myTransponder.transponder_req_send("MSG", "SYSTEM;N_EAST;"+LocationActivity.mType.getText() + ";" + LocationActivity.mNearestMP.getText() + ";" + LocationActivity.mDistanceMP.getText().toString().replace("km", "000")); //send message to server
                }
                finish(); //close this activity
            }
        });

        // set listener to transponder messages button:
        bib_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Transponder myTransponder = new Transponder(getApplicationContext()); //prepare transponder


                // Three-line free-text field for a custom message code, which takes the place of
                // the fixed code in the payload.
                final EditText input = new EditText(fa);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                input.setSingleLine(false);
                input.setLines(3);
                input.setMaxLines(3);
                input.setGravity(Gravity.TOP | Gravity.LEFT);
                input.setHorizontalScrollBarEnabled(true);

                final AlertDialog d = new AlertDialog.Builder(fa)
                        .setView(input)
                        .setTitle("Podaj treść informacji")
                        .setPositiveButton(android.R.string.ok, null) //Set to null. We override the onclick
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                d.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {

                        Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // More than five characters are required. Semicolons typed by the
                                // user are not escaped, so they add fields to the payload.
                                if (input.length() > 5) {
                                    //case 1: MapActivity is active and MP is found: send message

                                    if (MapActivity.appIsActive && !MapActivity.dNearestMP.getText().toString().contains("000.0") && kmDistanceCheck())
                                    {
                                        myTransponder.transponder_req_send("MSG", "SYSTEM;" + input.getText() + ";" + MapActivity.dType.getText() + ";" + MapActivity.dNearestMP.getText() + ";" + MapActivity.dDistanceMP.getText().toString().replace("km", "000")); //send message to server
                                    }
                                    else if (LocationActivity.appIsActive && !LocationActivity.mNearestMP.getText().toString().contains("-") && kmDistanceCheck()) // case 2: LocationActivity is active and MP is found: send message
                                    {
                                        myTransponder.transponder_req_send("MSG", "SYSTEM;" + input.getText() + ";" + LocationActivity.mType.getText() + ";" + LocationActivity.mNearestMP.getText() + ";" + LocationActivity.mDistanceMP.getText().toString().replace("km", "000")); //send message to server
                                    }


                                    // The dialog goes first, so that no window of the finished
                                    // activity is left.
                                    d.dismiss();
                                    fa.finish(); //close this activity
                                }
                                else
                                {
                                    // The length warning appears only if the map or location
                                    // screen is active.
                                    if (MapActivity.appIsActive) MapActivity.popup("Wincyj znaków kurła!", 1); else if (LocationActivity.appIsActive) LocationActivity.popup("Wincyj znaków kurła!", 1);
                                }

                            }
                        });
                    }
                });
                d.show();









            }
        });

        // set listener to cancel button:
        bib_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Transponder myTransponder = new Transponder(getApplicationContext()); //prepare transponder

                AlertDialog.Builder builder = new AlertDialog.Builder(fa);
                builder.setTitle("Usunąć ostatnio wysłany komunikat?");

                // Set up the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This sends a CANCEL request with an empty body, which is meant to remove
                        // the last sent message.
                        myTransponder.transponder_req_send("CANCEL","");
                    }
                });
                builder.setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();






            }
        });


        //Close this view
        bib_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finish();
            }
        });

        //Open Special Menu
        bib_spotters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is finished before the menu starts, so going back from the menu
                // skips it.
                Intent myIntent = new Intent(fa, TransponderMenuActivity.class);
                finish();
                startActivity(myIntent);
            }
        });

        //If there is arrived new message: show it
        Transponder.SpotterWrapper.addMyValueListener(listener = new Transponder.ChangedListener() {
            @Override
            public void OnMyValueChanged() {
                populateListViewfinal();
            }
        });

        //If special message from server is available: show it
        if (MapActivity.appIsActive && !MapActivity.mSpecialMessage.isEmpty())
        {
            m_SpecialMessage.setVisibility(View.VISIBLE);
            // The special message is rendered as HTML; the map screen's copy takes precedence.
            m_SpecialMessage.setText(Html.fromHtml(MapActivity.mSpecialMessage,Html.FROM_HTML_MODE_LEGACY));
        }
        else if (LocationActivity.appIsActive && !LocationActivity.mSpecialMessage.isEmpty())
        {
            m_SpecialMessage.setVisibility(View.VISIBLE);
            m_SpecialMessage.setText(Html.fromHtml(LocationActivity.mSpecialMessage,Html.FROM_HTML_MODE_LEGACY));
        }
        else m_SpecialMessage.setVisibility(View.GONE);

        populateListViewfinal(); //Fill listView

    } //end onCreate

    protected void populateListViewfinal()
    {
        customAdapter.notifyDataSetChanged(); //fill TransponderListview
    }

    protected void updateSizeInfo() {
    }

    /**
     * Sending is allowed only when the distance to the milepost, stored as an int in the distance
     * view's tag, is within the limit for the account rating. Rating below 2 allows up to 500,
     * rating 2 up to 1000, above 2 up to 10000. Each || pair is checked as (map case) or (location
     * case) because && binds tighter. On failure it shows a popup and returns false. If the tag is
     * null, the cast to int throws.
     */
    protected boolean kmDistanceCheck() //this method checks and allows to send transponder message from actual PARAMETER and actual position
    {
        // allowed distance to the MP grows with the account rating
        if (MapActivity.appIsActive && MapActivity.TR_RATING<2  && (int) MapActivity.dDistanceMP.getTag() < 501 || LocationActivity.appIsActive && LocationActivity.TR_RATING<2 && (int) LocationActivity.mDistanceMP.getTag() < 501) return true;
        else if (MapActivity.appIsActive && MapActivity.TR_RATING==2  && (int) MapActivity.dDistanceMP.getTag() < 1001 || LocationActivity.appIsActive && LocationActivity.TR_RATING==2 && (int) LocationActivity.mDistanceMP.getTag() < 1001) return true;
                else if (MapActivity.appIsActive && MapActivity.TR_RATING >2  && (int) MapActivity.dDistanceMP.getTag() < 10001 || LocationActivity.appIsActive && LocationActivity.TR_RATING >2 && (int) LocationActivity.mDistanceMP.getTag() < 10001) return true;
        else
        {
            if (MapActivity.appIsActive) MapActivity.popup("Twoja pozycja GPS jest nieustalona lub ranga konta nie pozwala na wysłanie komunikatu z tego miejsca.", 1); else if (LocationActivity.appIsActive) LocationActivity.popup("Twoja pozycja GPS jest nieustalona lub ranga konta nie pozwala na wysłanie komunikatu z tego miejsca.", 1);
            return false;

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateSizeInfo();
    }

    /**
     * Converts dp to pixels using the system display density, rounded to the nearest pixel. For
     * example, 10 dp at density 2.75 gives 28.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(dp * displayMetrics.density);

    }
    @Override
    protected void onPause() {
        super.onPause();
        appIsActive = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        appIsActive = true;
    }

    @Override
    protected void onStop() {
        // The flag is cleared before super.onStop, so it is already false while the stop is
        // carried out.
        appIsActive = false;
        super.onStop();
    }
    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        Transponder.SpotterWrapper.removeMyValueListener(listener);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

}
