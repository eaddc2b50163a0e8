/*
 * Adapter whose items build their own views and handle their own clicks. getView and
 * getDropDownView delegate to the item at the position, and as a click listener it calls that
 * item's onClick.
 */
package com.selvavex.app.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ListAdapter extends ArrayAdapter<ListAdapter.Item> implements AdapterView.OnItemClickListener{


    public ListAdapter(Context context) {
        super(context, 0);
    }

    public interface Item {
        View getView(int position, View convertView, ViewGroup container);
        void onClick();
    }

    @Override
    public int getItemViewType(int position) {
        // All items share one view type, so a recycled convertView passed to an item may have been
        // built by a different item class.
        return 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ListAdapter.Item item = getItem(pos);
        return item.getView(pos, convertView, parent);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // ListView positions count header views first, so with one header, position 3 reaches item
        // 2. Only an exact ListView class name matches here.
        if(adapterView.getClass().getSimpleName().equals("ListView")){
            getItem(position-((ListView)adapterView).getHeaderViewsCount()).onClick();
        }else
            getItem(position).onClick();
    }
}
