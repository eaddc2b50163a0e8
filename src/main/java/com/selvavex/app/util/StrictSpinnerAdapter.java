/*
 * Works like SpinnerAdapter, but each item supplies separate views for the closed spinner and for
 * its drop-down list.
 */
package com.selvavex.app.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

public class StrictSpinnerAdapter extends ArrayAdapter<StrictSpinnerAdapter.Item> implements AdapterView.OnItemSelectedListener {
	public StrictSpinnerAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public int getItemViewType(int position) {
		// One shared view type, so a recycled view passed to an item may come from another item.
		return 0;
	}

	public View getDropDownView(int pos, View convertView, ViewGroup parent) {
		// Drop-down rows come from the item's own method instead of reusing getView.
		return getItem(pos).getDropDownView(pos, convertView, parent);
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		return getItem(pos).getView(pos, convertView, parent);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		Item item = (Item) parent.getItemAtPosition(pos);
		item.onItemSelected();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

    public interface Item {
    	public View getDropDownView(int position, View convertView, ViewGroup parent);

    	public View getView(int position, View convertView, ViewGroup parent);

    	public void onItemSelected();
    }
}
