/*
 * Shows one Parcelable service passed through the arguments. The service name becomes the screen
 * title and its description is the text of a single padded TextView.
 */
package com.selvavex.app.act.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvavex.app.model.Service;
import com.selvavex.app.util.SessionFragment;

/**
 * One service: its name as the title, its description as the content.
 */
public class ServiceShow extends SessionFragment {

    public static ServiceShow newInstance(Service service) {
        ServiceShow f = new ServiceShow();
        Bundle args = new Bundle();
        args.putParcelable("service", service);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView tv = new TextView(getActivity());
        // The same px2dp(9) value pads all four sides.
        tv.setPadding(px2dp(9), px2dp(9), px2dp(9), px2dp(9));
        return tv;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The cast of v holds only because onCreateView returns the bare TextView itself.
        Service service = getArguments().getParcelable("service");
        ctx.mSetTitle(service.name());
        ((TextView) v).setText(service.description());
    }
}
