// Stand-in for Google Play services: they are not on this host.
// Connecting always succeeds: onConnected(null) is posted to the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            client.callbacks.add(listener);
            return this;
        }

        // A connection never fails here, so this listener is never called.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * Ignored here, while the real build() refuses a client with no API added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private int state; // 0 disconnected, 1 connecting, 2 connected

    public void connect() {
        if (state != 0) {
            return;
        }
        state = 1;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (state == 1) { // not disconnected meanwhile
                state = 2;
                for (ConnectionCallbacks c : callbacks) {
                    c.onConnected(null);
                }
            }
        });
    }

    // A connect already pending stays pending.
    public void reconnect() {
        if (state == 2) {
            state = 0;
        }
        connect();
    }

    public void disconnect() {
        state = 0;
    }

    public boolean isConnected() {
        return state == 2;
    }
}
