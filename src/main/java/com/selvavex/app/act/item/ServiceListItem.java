/*
 * Renders one numbered service row in a list and opens that service's detail fragment when tapped.
 * The constructor fixes the activity, the service and the display number. getView inflates a new
 * view on each call and fills the number, name and description text views from a map of view ids
 * to text, skipping any id the layout lacks.
 */
package com.selvavex.app.act.item;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvavex.app.act.R;
import com.selvavex.app.act.fragment.ServiceShow;
import com.selvavex.app.model.Service;
import com.selvavex.app.util.ListAdapter;
import com.selvavex.app.util.SlidingActivity;

public class ServiceListItem implements ListAdapter.Item {


    private SlidingActivity ctx;
    private int num;
    private Service service;


    public ServiceListItem(SlidingActivity activity, Service service,int num) {
        this.ctx = activity;
        this.service = service;
        this.num = num;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        View v = View.inflate(this.ctx, R.layout.item_service_for_travel, null);

        @SuppressWarnings("serial")
        SparseArray<String> list = new SparseArray<String>() {
            {
                // num is shown through the math_service_order format string, so the wording around
                // the number comes from that resource.
                put(R.id.service_item_num_tv, String.format(ctx.getString(R.string.math_service_order),num));
                put(R.id.item_service_name_tv, service.name());
                put(R.id.service_item_description_tv, service.description());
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
        // Replaces the activity's content fragment with a ServiceShow built for this row's
        // service.
        this.ctx.setContentFragment(ServiceShow.newInstance(service));
    }

}
