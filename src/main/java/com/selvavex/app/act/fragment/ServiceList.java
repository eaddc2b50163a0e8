/*
 * Lists the services that App.load returns, numbered from 1 in the order given, after setting the
 * services title.
 */
package com.selvavex.app.act.fragment;

import android.os.Bundle;
import android.view.View;

import com.selvavex.app.act.R;
import com.selvavex.app.act.item.ServiceListItem;
import com.selvavex.app.model.App;
import com.selvavex.app.model.Service;

/**
 * The services of this app, numbered from 1.
 */
public class ServiceList extends ListScreen {
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        ctx.mSetTitle(R.string.services);
        App.load(ctx, new App.Callback() {
            @Override
            public void success(App app) {
                adp.clear();
                // The count starts again at 1 on every load, so a reload numbers 1, 2, 3 rather
                // than continuing.
                int num = 1;
                for (Service service : app.services()) adp.add(new ServiceListItem(ctx, service, num++));
            }
        });
    }
}
