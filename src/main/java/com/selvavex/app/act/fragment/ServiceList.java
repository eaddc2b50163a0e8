package com.selvavex.app.act.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selvavex.app.act.R;
import com.selvavex.app.act.item.ServiceListItem;
import com.selvavex.app.model.App;
import com.selvavex.app.model.Service;
import com.selvavex.app.util.ListAdapter;
import com.selvavex.app.util.SessionFragment;

/**
 * The services of this app, numbered from 1.
 */
public class ServiceList extends SessionFragment {
    private ListAdapter adp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView lv = new ListView(getActivity());
        adp = new ListAdapter(getActivity());
        lv.setAdapter(adp);
        lv.setOnItemClickListener(adp);
        return lv;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        ctx.mSetTitle(R.string.services);
        App.load(ctx, new App.Callback() {
            @Override
            public void success(App app) {
                adp.clear();
                int num = 1;
                for (Service service : app.services()) adp.add(new ServiceListItem(ctx, service, num++));
            }
        });
    }
}
