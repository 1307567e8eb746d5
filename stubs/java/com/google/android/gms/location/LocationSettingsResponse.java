// Stand-in for Google Play services: they are not on this host.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
