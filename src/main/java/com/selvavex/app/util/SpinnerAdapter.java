/*
 * Spinner adapter whose items draw their own rows and react to their own selection. The closed
 * spinner and the drop-down both use the item's getView. A selection reaches the chosen item's
 * onItemSelected once this adapter is also set as the spinner's listener.
 */
package com.selvavex.app.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

public class SpinnerAdapter extends ArrayAdapter<SpinnerAdapter.Item> implements AdapterView.OnItemSelectedListener {
	public SpinnerAdapter(Context context) {
		// Resource 0 is never inflated because both view methods are overridden.
		super(context, 0);
	}
	
	@Override
	public int getItemViewType(int position) {
		// All positions share one view type, so a recycled convertView may come from a different
		// item, and each item must check it before reuse.
		return 0;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return this.getView(position, convertView, parent);
	}
	
	public View getView(int pos, View convertView, ViewGroup parent) {
		return getItem(pos).getView(pos, convertView, parent);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The adapter holds only Items, so the cast matches what was added.
		Item item = (Item) parent.getItemAtPosition(pos);
		item.onItemSelected();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

    public interface Item {
    	public View getView(int position, View convertView, ViewGroup parent);

    	public void onItemSelected();
    }

}
