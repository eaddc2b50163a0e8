package com.selvavex.app.act.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selvavex.app.util.ListAdapter;
import com.selvavex.app.util.SessionFragment;

/**
 * A screen that is one list: its rows go into adp, and a tap goes to the tapped row.
 */
public abstract class ListScreen extends SessionFragment {
    protected ListAdapter adp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView lv = new ListView(getActivity());
        adp = new ListAdapter(getActivity());
        lv.setAdapter(adp);
        lv.setOnItemClickListener(adp);
        return lv;
    }
}
