/*
 * Keeps the Context passed at construction; no other behavior is defined here.
 */
package com.welroro.isk.milepost.distance.util;

import android.content.Context;

public class ConnectionDetector {
    private Context mContext;

    public ConnectionDetector(Context mContext) {
        this.mContext = mContext;
    }
}
