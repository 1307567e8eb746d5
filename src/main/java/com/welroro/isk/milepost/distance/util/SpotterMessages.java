/*
 * Value holder for one message: sender, recipient, text, type, nearest milepost, distance in
 * meters, timestamp and rating. Every field is set once in the constructor and only read
 * afterwards through the getters.
 */
package com.welroro.isk.milepost.distance.util;

public class SpotterMessages {
    private String mName;
    private String mRcpt;
    private String mSnippet;
    private String mType;
    private String mMilepost;
    private long mDistance_KM;
    private String mTimestamp;
    private int mRating;

    public SpotterMessages(String from_id, String to_id, String message, String msg_type, String nearest_km, long msg_distance, String timestamp, int rating) {
        // from_id becomes the title and message becomes the snippet, matching the getter names
        // Spotter uses.
        mName = from_id;
        mRating = rating;
        mRcpt = to_id;
        mSnippet = message;
        mType = msg_type;
        mMilepost = nearest_km;
        mDistance_KM = msg_distance;
        mTimestamp = timestamp;
    }

    public String getTitle() {
        return mName;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public String getType() {
        return mType;
    }

    public String getDistance_KM (){
        // Unlike Spotter, no space comes before the unit, so 2500 meters gives '2.5km'.
        return String.format("%.1fkm", (float) mDistance_KM /1000);
    }
    public String getNearest_KM() {
        return mMilepost;
    }
    public String getTimestamp() {
        return mTimestamp;
    }
    public int getUserRating() {
        return mRating;
    }
}
