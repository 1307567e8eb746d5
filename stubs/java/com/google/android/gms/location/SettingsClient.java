// Stand-in for Google Play services: they are not on this host.
// The settings are satisfied when the GPS provider is on; otherwise the user has to switch it on.
// The answer comes later on the main thread, as the real service's does.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final LocationManager manager;

    SettingsClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The request is ignored, and only the GPS provider's state decides.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        final Task<LocationSettingsResponse> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                task.complete(new LocationSettingsResponse(), null);
            } else {
                task.complete(null, new ResolvableApiException(CommonStatusCodes.RESOLUTION_REQUIRED));
            }
        });
        return task;
    }
}
