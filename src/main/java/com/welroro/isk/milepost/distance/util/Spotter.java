/*
 * Holds one spotter's reported state as an item for map marker clustering, giving the clustering
 * library position, title and snippet and giving list rows formatted text. Distances are kept in
 * meters along with a timestamp delta, and the display getters turn them into strings.
 */
package com.welroro.isk.milepost.distance.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class Spotter implements ClusterItem {
    private final LatLng mPosition;
    private String mName;
    private String mSnippet;
    private String mType;
    private String mMilepost;
    private long mDistance_KM;
    private long mDistance_To;
    private  int mSpeed;
    private int mHeading;
    private String mTimestamp;
    private boolean mIsPublic;
    private long mTimestamp_delta;
    private int mUserRating;
    private String mAppVersion;


    public Spotter(float lat, float lon, String name, String snippet,String type, String milepost ,  long distance_km, long distance_to, int speed, int heading, String timestamp, long timestamp_delta, boolean isPublic, String appVersion, int userRating) {
        // The float coordinates are widened into a LatLng, which the clustering code reads through
        // getPosition.
        mPosition = new LatLng(lat, lon);
        mName = name;
        mSnippet = snippet;
        mType = type;
        mMilepost = milepost;
        mDistance_KM = distance_km;
        mDistance_To = distance_to;
        mSpeed = speed;
        mHeading = heading;
        mIsPublic = isPublic;
        mTimestamp = timestamp;
        mTimestamp_delta = timestamp_delta;
        mUserRating = userRating;
        mAppVersion = appVersion;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mName;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    public String getType() {
        return mType;
    }

    public String getNearest_KM() {
        return mMilepost;
    }

    /**
     * Raw meters, boxed; the adapter compares this value against 30000.
     */
    public Long getDistance() {
        return mDistance_KM;
    }

    public String getDistance_KM (){
        // Divides meters by 1000 and keeps one decimal, so 12345 gives '12.3 km'; String.format
        // uses the default locale, so the separator can be a comma.
        return String.format("%.1f km", (float) mDistance_KM /1000);
    }

    public String getDistance_To (){
        // Shows a distance only when the public flag is set and the value is positive; a zero
        // distance or a non-public spotter gives '-'.
        if (getPrivacy() && mDistance_To > 0) {
            return String.format("%.1f km", (float) mDistance_To / 1000);
        }
        else return "-";
    }

    public String getSpeed () {
        return String.valueOf(mSpeed);
    }

    public String getHeading () {
        return String.valueOf(mHeading);
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public Long getTimestamp_delta() {
        return mTimestamp_delta;
    }


    public boolean getPrivacy(){
        return mIsPublic;
    }

    public int getUserRating(){
        return mUserRating;
    }


    public String getAppVersion(){
        return mAppVersion;
    }
}
