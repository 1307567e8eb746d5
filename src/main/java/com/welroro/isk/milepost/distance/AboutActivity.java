/*
 * Shows the activity_about layout and does nothing else: no state, no input handling, no other
 * lifecycle work.
 */
package com.welroro.isk.milepost.distance;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
