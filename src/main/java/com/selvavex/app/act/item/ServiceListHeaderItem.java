/*
 * Builds the header row of a goal's service list. It inflates a new layout on every call, shows
 * the goal's picture sized to the activity width, and fills the name, description and
 * service-count text views from the goal. The count line is hidden when the goal has no services,
 * and tapping the header does nothing.
 */
package com.selvavex.app.act.item;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvavex.app.act.R;
import com.selvavex.app.model.Goal;
import com.selvavex.app.util.ListAdapter;
import com.selvavex.app.util.SlidingActivity;

public class ServiceListHeaderItem implements ListAdapter.Item {

    private SlidingActivity ctx;
    private Goal goal;

    public ServiceListHeaderItem(SlidingActivity activity, Goal goal) {
        this.ctx = activity;
        this.goal = goal;
    }
    

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = View.inflate(this.ctx, R.layout.item_service_for_travel_header, null);
        
        ImageView iv = (ImageView) v.findViewById(R.id.service_item_header_goal_iv);
        // The picture is loaded only when the goal has one and the layout contains the image view;
        // otherwise the image view is left as the layout defines it.
        if(this.goal.picture() != null && iv != null) {
            this.goal.picture().show(this.ctx, iv, this.ctx.getWidth(), 9999);
        }
        if(this.goal.services().length==0) {
            v.findViewById(R.id.service_item_header_goal_count_tv).setVisibility(View.GONE);
        }
        // Maps each text view id to its string so that one loop can fill them all; an id that the
        // layout lacks is skipped instead of dereferencing null.
        @SuppressWarnings("serial")
        SparseArray<String> list = new SparseArray<String>() {
            {
                put(R.id.service_item_header_goal_name_tv, goal.name());
                put(R.id.service_item_header_goal_description_tv, goal.description());
                // The count text is formatted even when its view was hidden above; for example, a
                // goal with 3 services gets the travel_goal_item_sevices template with 3
                // substituted.
                put(R.id.service_item_header_goal_count_tv, String.format(
                        ctx.getString(R.string.travel_goal_item_sevices),
                        goal.services().length));
            }
        };
        for(int i=0;i<list.size();i++) {
            TextView tv = ((TextView)v.findViewById(list.keyAt(i)));
            if(tv != null) {
                tv.setText(list.get(list.keyAt(i)));
            }
        }
        return v;
    }

    public void onClick() {
    }
}
