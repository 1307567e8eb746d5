/*
 * Supplies the rows of a list of SpotterMessages for an ArrayAdapter. Each getView call inflates a
 * new row layout and looks up its views into a Holder. It then reads the message at that position
 * and fills the row's fields. The user rating chooses one of six star images.
 */
package com.welroro.isk.milepost.distance.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welroro.isk.milepost.distance.R;

import java.util.List;

public class SpotterMessagesAdapter extends ArrayAdapter<SpotterMessages> {

    Context context;
    int resource;
    /**
     * The same list is passed to super. getView indexes it by the row position, so the list and
     * the adapter's count must stay in step.
     */
    List<SpotterMessages> spotterMsg;

    public SpotterMessagesAdapter(Context context, int resource, List<SpotterMessages> objects) {
        super(context, resource, objects);

        this.context = context;
        this.resource = resource;
        this.spotterMsg = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = new Holder();
        // The row is inflated with no parent and is not attached. convertView is not used, so
        // every row is a fresh inflation.
        View view = LayoutInflater.from(context).inflate(R.layout.messages_list_layout, null, false);

        holder.clabel_Name = view.findViewById(R.id.label_Name);
        holder.clabel_Rating = view.findViewById(R.id.label_rating);
        holder.clabel_Message = view.findViewById(R.id.label_Message);
        holder.clabel_Timestamp = view.findViewById(R.id.label_Timestamp);

        SpotterMessages currentMessage = spotterMsg.get(position);

        // Ratings 0 to 5 map directly to stars_0 to stars_5. Any other value, such as -1 or 7,
        // falls through to default and shows stars_0.
        switch (currentMessage.getUserRating()) {
            case 0:
                holder.clabel_Rating.setImageResource(R.drawable.stars_0);
                break;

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

        // The header joins three values. For example, title "North", type "Hill" and nearest KM 12
        // give "North @ Hill/12".
        holder.clabel_Name.setText(currentMessage.getTitle() + " @ " + currentMessage.getType() + "/" + currentMessage.getNearest_KM());
        holder.clabel_Message.setText(currentMessage.getSnippet());
        holder.clabel_Timestamp.setText(currentMessage.getTimestamp());

        return view;
    }

    /**
     * Holds the row's views. A new one is created on each getView call, and only the name, rating,
     * message and timestamp fields are assigned there.
     */
    public class Holder {
        TextView clabel_Nearest_KM;
        TextView clabel_Type;
        TextView clabel_Name;
        TextView clabel_Message;
        TextView clabel_Timestamp;
        TextView clabel_Distance_KM;
        ImageView clabel_Rating;
    }
}
