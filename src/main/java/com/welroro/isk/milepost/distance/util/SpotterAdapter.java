/*
 * Binds a list of Spotter objects to rows of spotter_list_layout. getView builds each row from the
 * Spotter at that position: a star image from the rating, milepost fields unless the type contains
 * '0', the to-distance only when MapActivity or LocationActivity is active with permission or a
 * high enough rating, an elapsed-time label, and a background color chosen from distance, public
 * flag and age.
 */
package com.welroro.isk.milepost.distance.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welroro.isk.milepost.distance.LocationActivity;
import com.welroro.isk.milepost.distance.MapActivity;
import com.welroro.isk.milepost.distance.R;

import java.util.List;

public class SpotterAdapter extends ArrayAdapter<Spotter> {

    Context context;
    int resource;
    List<Spotter> spotters;

    public SpotterAdapter(Context context, int resource, List<Spotter> spotters ) {
        super(context, resource, spotters);
        this.context = context;
        this.resource = resource;
        this.spotters = spotters;
    }

    /**
     * Collects the row's child views after findViewById, so the binding code below reads them from
     * one place.
     */
    public class Holder {
        TextView clabel_Name;
        ImageView clabel_Rating;
        TextView clabel_Type;
        TextView clabel_Nearest_KM;
        TextView clabel_Distance_KM;
        TextView clabel_Distance_To;
        TextView clabel_Speed;
        TextView clabel_Timestamp;
        ConstraintLayout clayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        // Each call inflates a fresh row and looks up its children again, so the returned view
        // never carries state from an earlier row.
        Holder holder = new Holder();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        view = layoutInflater.inflate(R.layout.spotter_list_layout,null,false);
        holder.clabel_Name = view.findViewById(R.id.label_Name);
        holder.clabel_Rating = view.findViewById(R.id.label_rating);
        holder.clabel_Type = view.findViewById(R.id.label_Type);
        holder.clabel_Nearest_KM = view.findViewById(R.id.label_Nearest_KM);
        holder.clabel_Distance_KM = view.findViewById(R.id.label_Distance_KM);
        holder.clabel_Distance_To = view.findViewById(R.id.label_Distance_To);
        holder.clabel_Speed = view.findViewById(R.id.label_speed);
        holder.clabel_Timestamp = view.findViewById(R.id.label_Timestamp);
        holder.clayout = view.findViewById(R.id.layout1);
        Spotter currentSpotter = spotters.get(position);
        holder.clabel_Name.setText(currentSpotter.getTitle());
        // Ratings 1 to 5 pick the matching star image; any other value, such as 0 or 6, shows
        // stars_0.
        switch (currentSpotter.getUserRating()) {
            case 1:
                holder.clabel_Rating.setImageResource(R.drawable.stars_1);
                break;
            case 2:
                holder.clabel_Rating.setImageResource(R.drawable.stars_2);
                break;
            case 3:
                holder.clabel_Rating.setImageResource(R.drawable.stars_3);
                break;
            case 4:
                holder.clabel_Rating.setImageResource(R.drawable.stars_4);
                break;
            case 5:
                holder.clabel_Rating.setImageResource(R.drawable.stars_5);
                break;
            default:
                holder.clabel_Rating.setImageResource(R.drawable.stars_0);
                break;
        }
        // contains matches a '0' anywhere, so a type like '10' also gets dashes in all three
        // milepost fields.
        if(currentSpotter.getType().contains("0")){
            holder.clabel_Type.setText("-");
            holder.clabel_Nearest_KM.setText("-");
            holder.clabel_Distance_KM.setText("-");
        } else {
            holder.clabel_Type.setText(currentSpotter.getType());
            holder.clabel_Nearest_KM.setText(currentSpotter.getNearest_KM());
            holder.clabel_Distance_KM.setText(currentSpotter.getDistance_KM());
        }
        // && binds tighter than ||, so this reads as: either activity is active and has
        // TR_PERMISSION or a TR_RATING above 3. Even then getDistance_To still returns '-' for a
        // non-public spotter or a zero distance.
        if (MapActivity.appIsActive && MapActivity.TR_PERMISSION || MapActivity.appIsActive && MapActivity.TR_RATING > 3 || LocationActivity.appIsActive && LocationActivity.TR_PERMISSION || LocationActivity.appIsActive && LocationActivity.TR_RATING > 3 ) {
            holder.clabel_Distance_To.setText(currentSpotter.getDistance_To());
        }
        else {
            holder.clabel_Distance_To.setText("-");
        }
        holder.clabel_Speed.setText(currentSpotter.getSpeed());
        // Treats the delta as seconds and shows minutes and seconds, each modulo 60: 3725 is 62
        // minutes and 5 seconds, shown as '02m 05s' because whole hours are dropped.
        String elapsed_time = String.format("%02dm %02ds", (int) ((currentSpotter.getTimestamp_delta()/60) % 60), (int) (currentSpotter.getTimestamp_delta() % 60));
        // substring(11) drops the first eleven characters of the timestamp, so a shorter timestamp
        // throws StringIndexOutOfBoundsException.
        holder.clabel_Timestamp.setText(currentSpotter.getTimestamp().substring(11) + " (" + elapsed_time + ") @ ver. " + currentSpotter.getAppVersion());
        // Spotters more than 30000 meters away get their own pair of colors whatever their public
        // flag; nearer ones are colored by non-public versus public. In each branch a delta above
        // 300 seconds picks the stale color.
        if (currentSpotter.getDistance() > 30000) {
            if (currentSpotter.getTimestamp_delta() > 300) {
                //STALE PIN 5+ minutes old
                holder.clayout.setBackgroundColor(Color.parseColor("#331E90FF"));
            }
            else{
                holder.clayout.setBackgroundColor(Color.parseColor("#99334660"));
            }
        }
        else if (!currentSpotter.getPrivacy()) {
            if (currentSpotter.getTimestamp_delta() > 300) {
                //STALE PIN
                holder.clayout.setBackgroundColor(Color.parseColor("#33370700"));
            }
            else{
                holder.clayout.setBackgroundColor(Color.parseColor("#33FF7E21"));
            }

        }
        else{
            if (currentSpotter.getTimestamp_delta() > 300) {
                //STALE PIN
                holder.clayout.setBackgroundColor(Color.parseColor("#33449900"));
            }
            else{
                holder.clayout.setBackgroundColor(Color.parseColor("#3399cc00"));
            }
        }
        return view;
    }
}
