/*
 * Loads tracking-account settings from a private SharedPreferences file into the tab's switch,
 * checkboxes and text fields, and turns user actions into Transponder requests tagged CHKN, LOC,
 * REG, PWD, UNREG, UPD_NEWS, UPD_PRIV, UPD_DESC and REMLOC. Control starts in onCreateView, which
 * binds the views, fills them from preferences and attaches listeners; with the switch on, it also
 * sends a check-in at once. The switch and the login link go through toggleTransponder, which
 * saves with saveSettings and copies the switch and permission state into the static fields of
 * MapActivity or LocationActivity. The views sit in static fields so setRating and setLinks can
 * run without an instance, once onCreateView has bound them. onStop saves the form again.
 */
package com.welroro.isk.milepost.distance;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State is split in two: views that the static setRating and setLinks touch are static, and the
 * rest are per instance. Each onCreateView rebinds the statics to the newest inflated layout.
 */
public class settings_tab2 extends Fragment {
    public static ToggleButton ttr_switch;
    public static TextView tlinkTrRegister;
    public static TextView tlinkTrReset;
    public static TextView tlinkTrRemove;
    public static TextView tlinkTrLogin;
    public static TextView ttr_status;
    /**
     * Checked means the stored TR_PERMISSION is false, and unchecked means it is true; every read
     * and write of it in this class negates the box.
     */
    public static CheckBox ttr_permission;
    private static CheckBox ttr_news;
    /**
     * Holds the last value parsed by setRating, and is written nowhere else.
     */
    private static byte userRating;
    public static ImageView ttr_rating;
    /**
     * Application context taken in onCreateView and used for preferences, colours, Transponder and
     * the permission checks in send_LOC; it is null until onCreateView runs.
     */
    private Context context;
    /**
     * Holds the email from whichever of the three dialogs was confirmed last, since they all share
     * it.
     */
    private String m_Text = "";
    private SharedPreferences sharedPref;
    private View view;
    private EditText ttr_login;
    private EditText ttr_desc;
    private EditText ttr_pwd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.settings_tab2, container, false);

        // getActivity must be non-null here, so the fragment has to be attached when the view is
        // created.
        context = getActivity().getApplicationContext();
        sharedPref = context.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        ttr_news = view.findViewById(R.id.tr_news);
        ttr_switch = view.findViewById(R.id.tr_switch);
        ttr_permission = view.findViewById(R.id.tr_permission);
        ttr_login = view.findViewById(R.id.tr_login);
        ttr_desc = view.findViewById(R.id.tr_desc);
        ttr_pwd = view.findViewById(R.id.tr_pwd);
        ttr_status = view.findViewById(R.id.tr_status);
        ttr_rating = view.findViewById(R.id.tr_rating);
        tlinkTrRegister = view.findViewById(R.id.linkTrRegister);
        tlinkTrReset = view.findViewById(R.id.linkTrReset);
        tlinkTrRemove = view.findViewById(R.id.linkTrRemove);
        tlinkTrLogin = view.findViewById(R.id.linkTrLogin);

        //set initial values - from preferences
        ttr_switch.setChecked(sharedPref.getBoolean("TR_ENABLED", false));
        // Negated because the stored flag is the inverse of the box: a stored false, which is also
        // the default, shows the box checked.
        ttr_permission.setChecked(!sharedPref.getBoolean("TR_PERMISSION", false));
        // The fields are filled before any watcher is attached, so loading them neither calls
        // setLinks nor sends UPD_DESC.
        ttr_login.setText(sharedPref.getString("TR_LOGIN", ""));
        ttr_desc.setText(sharedPref.getString("TR_DESCRIPTION", ""));
        // Gets whatever saveSettings last stored under TR_PASSWORD, which is a passHash result or
        // an empty string.
        ttr_pwd.setText(sharedPref.getString("TR_PASSWORD", ""));
        ttr_news.setChecked(sharedPref.getBoolean("EVNT_NOTIFY", false));

        // With the switch on, this shows Reset/Remove and hides Register/Login. With it off, it
        // does the reverse and also disables the news and permission boxes until setRating enables
        // them.
        setLinks(ttr_switch.isChecked());

        // When tracking was left on, a check-in and a location report go out as soon as the tab is
        // built, without any click.
        if (ttr_switch.isChecked()) {
            Transponder transponder = new Transponder(context);
            // The same CHKN request and payload that the login link and toggleTransponder send.
            transponder.transponder_req_send("CHKN", "3.999");
            send_LOC();
            ttr_login.setEnabled(true);
            ttr_desc.setEnabled(true);
            ttr_pwd.setEnabled(true);
            tlinkTrRegister.setTextColor(ContextCompat.getColor(context, R.color.blue_dark));
            tlinkTrReset.setTextColor(ContextCompat.getColor(context, R.color.blue_dark));
            tlinkTrRemove.setTextColor(ContextCompat.getColor(context, R.color.blue_dark));
            tlinkTrLogin.setTextColor(ContextCompat.getColor(context, R.color.blue_dark));
        } else {
            ttr_login.setEnabled(false);
            ttr_pwd.setEnabled(false);
            ttr_desc.setEnabled(false);
            tlinkTrRegister.setTextColor(ContextCompat.getColor(context, R.color.fade_grey));
            tlinkTrReset.setTextColor(ContextCompat.getColor(context, R.color.fade_grey));
            tlinkTrRemove.setTextColor(ContextCompat.getColor(context, R.color.fade_grey));
            tlinkTrLogin.setTextColor(ContextCompat.getColor(context, R.color.fade_grey));
        }





        //text change listeners for auto-enabling/disabling buttons
        ttr_login.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // An empty login hides Register/Login and shows Reset/Remove. Register/Login
                // return only when both login and password are non-empty, so typing into the login
                // while the password is empty leaves the links as they were.
                if (ttr_login.getText().toString().equals("")) {
                    setLinks(true);
                } else {
                    if (!ttr_pwd.getText().toString().equals("")) setLinks(false);
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        ttr_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the login watcher with the two fields swapped.
                if (ttr_pwd.getText().toString().equals("")) {
                    setLinks(true);
                } else {
                    if (!ttr_login.getText().toString().equals("")) setLinks(false);
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        //registration link onClick listener
        tlinkTrRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Lengths are checked on trimmed text, so " abc " counts as 3 and is refused. The
                // login is then stored trimmed, but the password is hashed as typed, spaces
                // included.
                if (ttr_login.getText().toString().trim().length() < 4) {
                    Toast.makeText(getActivity(), "Podany login jest za krótki - podaj minimum 4 znaki.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (ttr_pwd.getText().toString().trim().length() < 8) {
                    Toast.makeText(getActivity(), "Podane hasło jest za krótkie - podaj minimum 8 znaków.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Writing the trimmed login back fires the login watcher, which may switch the
                // links.
                ttr_login.setText(ttr_login.getText().toString().trim());
                // get email
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Podaj swój adres email aby potwierdzić");

                // Set up the input
                final EditText email = new EditText(getActivity());
                // plain text input
                email.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(email);

                // Set up the buttons
                builder.setPositiveButton("Zarejestruj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_Text = email.getText().toString();
                        // Every whitespace run is removed, not just the ends, so an address broken
                        // by a space is joined before it is validated.
                        m_Text = m_Text.replaceAll("\\s+", "");
                        if (isEmailValid(m_Text)) {
                            try {
                                Transponder transponder = new Transponder(getActivity());
                                Log.d("ISK Milepost", "FIRING TRANSPONDER REGISTRATION...");
                                // The payload is four fields joined by ';': login, description,
                                // passHash of the password, and the cleaned email.
                                transponder.transponder_req_send("REG",
                                        ttr_login.getText().toString() + ";" +
                                                ttr_desc.getText().toString() + ";" +
                                                Transponder.passHash(ttr_pwd.getText().toString()) + ";" +
                                                m_Text
                                );
                                ttr_status.setText("Trwa rejestrowanie - proszę czekać...");
                                // A location report follows the registration request straight
                                // away.
                                send_LOC();
                            } catch (NoSuchAlgorithmException e) {
                                Log.e("ISK Milepost", e.toString());
                                ttr_status.setText(e.toString());
                            }
                        } else {
                            ttr_status.setText("Podany adres e-mail jest nieprawidłowy.");
                        }
                    }
                });
                builder.setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ttr_status.setText("Anulowano rejestrację konta.");
                    }
                });

                builder.show();
            }
        });
        tlinkTrLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (ttr_login.getText().toString().trim().length() < 4) {
                    Toast.makeText(getActivity(), "Podany login jest za krótki - podaj minimum 4 znaki.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (ttr_pwd.getText().toString().trim().length() < 8) {
                    Toast.makeText(getActivity(), "Podane hasło jest za krótkie - podaj minimum 8 znaków.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                //try to login
                if (!ttr_switch.isChecked()) {
                    ttr_switch.setChecked(true);
                    toggleTransponder();
                } else {
                    try {
                        // The login, description and password are stored before the check-in
                        // request goes out.
                        saveSettings();
                        Transponder transponder = new Transponder(getActivity());
                        transponder.transponder_req_send("CHKN", "3.999");
                        send_LOC();
                        ttr_status.setText("Logowanie - proszę czekać...");
                    } catch (Exception e) {
                        Log.e("ISK Milepost", e.toString());
                        ttr_status.setText(e.toString());
                    }
                }
            }
        });
        tlinkTrReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // get email
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Podaj swój adres email aby potwierdzić");

                // Set up the input
                final EditText email = new EditText(getActivity());
                // plain text input
                email.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(email);

                // Set up the buttons
                builder.setPositiveButton("Resetuj hasło", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike registration, whitespace is not stripped here, so an address
                        // typed with a leading or trailing space fails isEmailValid.
                        m_Text = email.getText().toString();
                        if (isEmailValid(m_Text)) {
                            Transponder transponder = new Transponder(getActivity());
                            Log.d("ISK Milepost", "FIRING TRANSPONDER PASSWD RESET...");
                            // The payload is the email alone, and nothing is sent unless it
                            // validates.
                            transponder.transponder_req_send("PWD", m_Text);
                            ttr_status.setText("Wysłano prośbę o reset hasła - proszę czekać...");
                        } else {
                            ttr_status.setText("Podany adres e-mail jest nieprawidłowy.");
                        }
                    }
                });
                builder.setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling leaves the status text unchanged, unlike the register and
                        // remove dialogs.
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
        tlinkTrRemove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // get email
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Podaj swój adres email aby potwierdzić");

                // Set up the input
                final EditText email = new EditText(getActivity());
                // plain text input
                email.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(email);

                // Set up the buttons
                builder.setPositiveButton("Usuń konto", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_Text = email.getText().toString();
                        if (isEmailValid(m_Text)) {
                            Transponder transponder = new Transponder(getActivity());
                            Log.d("ISK Milepost", "FIRING TRANSPONDER ACCOUNT REMOVAL...");
                            // UNREG carries just the validated email, as the PWD request does.
                            transponder.transponder_req_send("UNREG", m_Text);
                            ttr_status.setText("Wysłano żądanie usunięcia konta - proszę czekać...");
                        } else {
                            ttr_status.setText("Podany adres e-mail jest nieprawidłowy.");
                        }
                    }
                });
                builder.setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ttr_status.setText("Anulowano usunięcie konta.");
                    }
                });
                builder.show();
            }
        });
        // A click listener runs only for user taps, not for setChecked calls, so every
        // programmatic toggle must call toggleTransponder itself.
        ttr_switch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleTransponder();
            }
        });
        ttr_news.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPref.edit();
                // The preference and the UPD_NEWS request carry the same box state; the request is
                // made before commit writes the preference.
                editor.putBoolean("EVNT_NOTIFY", ttr_news.isChecked());

                Transponder transponder = new Transponder(context);
                transponder.transponder_req_send("UPD_NEWS", Boolean.toString(ttr_news.isChecked()));
                editor.commit();
            }
        });
        ttr_permission.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPref.edit();
                // The new inverse value is written at once. A later saveSettings then finds the
                // box and the stored value already inverse and sends no second UPD_PRIV.
                editor.putBoolean("TR_PERMISSION", !ttr_permission.isChecked());
                Transponder transponder = new Transponder(context);
                transponder.transponder_req_send("UPD_PRIV", Boolean.toString(!ttr_permission.isChecked()));
                editor.commit();
            }
        });

        ttr_desc.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // This runs on every edit, so typing a 10-character description sends 10 UPD_DESC
                // requests, each holding the text so far.
                Transponder transponder = new Transponder(context);
                transponder.transponder_req_send("UPD_DESC", ttr_desc.getText().toString());
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        return view;
    }

    /**
     * Reads the switch as already flipped by a tap or by the login link and saves it first. It
     * then copies the state to MapActivity if it reports itself active, and otherwise to
     * LocationActivity; if neither is active, nothing is copied.
     */
    public void toggleTransponder() {
        Transponder transponder = new Transponder(getActivity().getApplicationContext());
        saveSettings();
        if (MapActivity.appIsActive) {
            MapActivity.TR_ENABLED = ttr_switch.isChecked();
            MapActivity.TR_PERMISSION = !ttr_permission.isChecked();
        } else if (LocationActivity.appIsActive) {
            LocationActivity.TR_ENABLED = ttr_switch.isChecked();
            LocationActivity.TR_PERMISSION = !ttr_permission.isChecked();
        }

        if (ttr_switch.isChecked()) {
            ttr_login.setEnabled(true);
            ttr_desc.setEnabled(true);
            ttr_pwd.setEnabled(true);
            tlinkTrRegister.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.blue_dark));
            tlinkTrReset.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.blue_dark));
            tlinkTrRemove.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.blue_dark));
            tlinkTrLogin.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.blue_dark));
            // Either field being empty counts as no account: Register/Login are offered and the
            // news and permission boxes stay disabled. Otherwise a check-in and a location report
            // go out and Reset/Remove are offered; the boxes are left for setRating to enable.
            if ((ttr_login.getText().length() == 0) || (ttr_pwd.getText().length() == 0)) {
                tlinkTrRegister.setVisibility(View.VISIBLE);
                tlinkTrLogin.setVisibility(View.VISIBLE);
                tlinkTrReset.setVisibility(View.INVISIBLE);
                tlinkTrRemove.setVisibility(View.INVISIBLE);
                tlinkTrRegister.setEnabled(true);
                tlinkTrLogin.setEnabled(true);
                tlinkTrReset.setEnabled(false);
                tlinkTrRemove.setEnabled(false);
                ttr_news.setEnabled(false);
                ttr_permission.setEnabled(false);
                ttr_status.setText("Zarejestruj się lub podaj dane istniejącego konta.");
            } else {
                Log.d("ISK Milepost", "FIRING TRANSPONDER CHECK-IN...");
                transponder.transponder_req_send("CHKN", "3.999");
                send_LOC();
                tlinkTrRegister.setEnabled(false);
                tlinkTrLogin.setEnabled(false);
                tlinkTrReset.setEnabled(true);
                tlinkTrRemove.setEnabled(true);
                tlinkTrRegister.setVisibility(View.INVISIBLE);
                tlinkTrLogin.setVisibility(View.INVISIBLE);
                tlinkTrReset.setVisibility(View.VISIBLE);
                tlinkTrRemove.setVisibility(View.VISIBLE);
            }
        } else {
            // Turning tracking off disables every field, box and link, clears the status, and
            // sends REMLOC with an empty payload.
            ttr_login.setEnabled(false);
            ttr_pwd.setEnabled(false);
            ttr_desc.setEnabled(false);
            ttr_permission.setEnabled(false);
            ttr_news.setEnabled(false);
            tlinkTrReset.setEnabled(false);
            tlinkTrRemove.setEnabled(false);
            tlinkTrRegister.setEnabled(false);
            tlinkTrLogin.setEnabled(false);
            tlinkTrRegister.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.fade_grey));
            tlinkTrReset.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.fade_grey));
            tlinkTrRemove.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.fade_grey));
            tlinkTrLogin.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.fade_grey));
            ttr_status.setText("");
            Log.d("ISK Milepost", "REMOVING LOCATION FROM DB...");
            transponder.transponder_req_send("REMLOC", "");
        }
    }

    /**
     * Takes one digit character: '3' parses to 3 and shows stars_3 with both boxes enabled. '1'
     * enables only news, while '0' and '6' to '9' show stars_0 with both disabled. A non-digit
     * makes Byte.parseByte throw NumberFormatException. It uses the static views, so onCreateView
     * must have run first.
     */
    public static void setRating(char rating) {
        userRating = Byte.parseByte(String.valueOf(rating));
        switch (userRating) {
            case 0:
                ttr_rating.setImageResource(R.drawable.stars_0);
                ttr_permission.setEnabled(false);
                ttr_news.setEnabled(false);
                break;
            case 1:
                ttr_rating.setImageResource(R.drawable.stars_1);
                ttr_permission.setEnabled(false);
                ttr_news.setEnabled(true);
                break;
            case 2:
                ttr_rating.setImageResource(R.drawable.stars_2);
                ttr_permission.setEnabled(true);
                ttr_news.setEnabled(true);
                break;
            case 3:
                ttr_rating.setImageResource(R.drawable.stars_3);
                ttr_permission.setEnabled(true);
                ttr_news.setEnabled(true);
                break;
            case 4:
                ttr_rating.setImageResource(R.drawable.stars_4);
                ttr_permission.setEnabled(true);
                ttr_news.setEnabled(true);
                break;
            case 5:
                ttr_rating.setImageResource(R.drawable.stars_5);
                ttr_permission.setEnabled(true);
                ttr_news.setEnabled(true);
                break;
            default:
                ttr_rating.setImageResource(R.drawable.stars_0);
                ttr_permission.setEnabled(false);
                ttr_news.setEnabled(false);
                break;

        }
    }

    /**
     * Sends UPD_PRIV only when the permission box changed since the last save, then writes all
     * form state in a single commit. It is called from toggleTransponder, the login link and
     * onStop.
     */
    public void saveSettings() {
        // stored TR_PERMISSION is the inverse of the checkbox, so equality means it changed
        if (ttr_permission.isChecked() == sharedPref.getBoolean("TR_PERMISSION", false)) {
            // Example: with the box unchecked and false stored, the two are equal, so permission
            // counts as newly granted. "true" is sent, and the active activity's flag becomes
            // true.
            Transponder transponder = new Transponder(getActivity().getApplicationContext());
            transponder.transponder_req_send("UPD_PRIV", Boolean.toString(!ttr_permission.isChecked()));
            if (MapActivity.appIsActive) {
                MapActivity.TR_PERMISSION = !ttr_permission.isChecked();
            } else if (LocationActivity.appIsActive) {
                LocationActivity.TR_PERMISSION = !ttr_permission.isChecked();
            }
        }
        // Writing the trimmed login back fires the login watcher, which may switch the links.
        ttr_login.setText(ttr_login.getText().toString().trim());
        SharedPreferences.Editor editor = sharedPref.edit();
        // SHOW_DIAG is reset to false on every save, whatever the form holds.
        editor.putBoolean("SHOW_DIAG", false);
        editor.putBoolean("TR_ENABLED", ttr_switch.isChecked());
        editor.putBoolean("TR_PERMISSION", !ttr_permission.isChecked());
        editor.putString("TR_LOGIN", ttr_login.getText().toString());
        editor.putString("TR_DESCRIPTION", ttr_desc.getText().toString());
        try {
            // Only the hash that the server takes is kept, not the password itself; an empty field stays empty.
            editor.putString("TR_PASSWORD", ttr_pwd.length() == 0 ? "" : Transponder.passHash(ttr_pwd.getText().toString()));
        } catch (NoSuchAlgorithmException e) {
            Log.e("ISK Milepost", e.toString());
        }
        // commit writes synchronously on the calling thread, here the UI thread.
        editor.commit();
    }

    /**
     * true makes Reset/Remove visible and enabled and hides Register/Login without changing
     * whether they are enabled. false does the reverse and also disables the news and permission
     * boxes, leaving Reset/Remove's enabled state as it was.
     */
    public static void setLinks(boolean logbuttons) {
        if (logbuttons) {
            tlinkTrRegister.setVisibility(View.INVISIBLE);
            tlinkTrLogin.setVisibility(View.INVISIBLE);
            tlinkTrReset.setVisibility(View.VISIBLE);
            tlinkTrRemove.setVisibility(View.VISIBLE);
            tlinkTrReset.setEnabled(true);
            tlinkTrRemove.setEnabled(true);
        } else {
            tlinkTrRegister.setVisibility(View.VISIBLE);
            tlinkTrLogin.setVisibility(View.VISIBLE);
            tlinkTrReset.setVisibility(View.INVISIBLE);
            tlinkTrRemove.setVisibility(View.INVISIBLE);
            tlinkTrRegister.setEnabled(true);
            tlinkTrLogin.setEnabled(true);
            ttr_news.setEnabled(false);
            ttr_permission.setEnabled(false);
        }
    }

    /**
     * Sends one LOC request unless neither fine nor coarse location permission is granted. The
     * payload has eight ';' fields: three zeros, latitude, longitude, two zeros and the permission
     * flag; for example, latitude 52.23, longitude 21.01 and flag true give
     * "0;0;0;52.23;21.01;0;0;true".
     */
    private void send_LOC() {
        Transponder transponder = new Transponder(context);
        try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sources are tried in order: SettingsActivity2.location, then LocationActivity's current
        // location if that activity is active, then MapActivity's. The first two take their flag
        // from LocationActivity.TR_PERMISSION, the later ones from MapActivity.TR_PERMISSION.
        if (SettingsActivity2.location != null) {
            transponder.transponder_req_send("LOC", "0;0;0;" + SettingsActivity2.location.getLatitude() + ";" + SettingsActivity2.location.getLongitude() + ";" + "0;0;" + LocationActivity.TR_PERMISSION);
        } else {
            if (LocationActivity.appIsActive && LocationActivity.mCurrentLocation != null) {
                transponder.transponder_req_send("LOC", "0;0;0;" + LocationActivity.mCurrentLocation.getLatitude() + ";" + LocationActivity.mCurrentLocation.getLongitude() + ";" + "0;0;" + LocationActivity.TR_PERMISSION);
            } else if (MapActivity.appIsActive && MapActivity.cuLocation != null) {
                transponder.transponder_req_send("LOC", "0;0;0;" + MapActivity.cuLocation.getLatitude() + ";" + MapActivity.cuLocation.getLongitude() + ";" + "0;0;" + MapActivity.TR_PERMISSION);
            } else {
                // With no location anywhere, latitude and longitude go as 0 and the eight-field
                // shape is kept.
                transponder.transponder_req_send("LOC", "0;0;0;" + "0;0;0;" + "0;" + MapActivity.TR_PERMISSION);
            }
        }
    }

    /**
     * Accepts a local part of letters, digits, underscores, dots and hyphens, then '@', then one
     * or more labels of word characters or hyphens each ending in a dot, then 2 to 4 letters in
     * any case. A five-letter ending or any space fails, and the pattern is compiled again on
     * every call.
     */
    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void onStop() {
        // Saving runs before super.onStop, while the views still hold the user's last input.
        saveSettings();
        super.onStop();
    }
}
