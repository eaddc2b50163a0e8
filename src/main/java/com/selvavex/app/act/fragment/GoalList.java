/*
 * Loads the MATH goals of the menu index held in the arguments and lays them into adp as a flat
 * list. Each goal contributes a header row followed by one numbered row per service. The
 * fragment's own list is cleared before each fill.
 */
package com.selvavex.app.act.fragment;

import android.os.Bundle;
import android.view.View;

import com.selvavex.app.act.R;
import com.selvavex.app.act.item.ServiceListHeaderItem;
import com.selvavex.app.act.item.ServiceListItem;
import com.selvavex.app.model.Goal;
import com.selvavex.app.model.Service;

/**
 * The goals of one menu index: each goal's header, then its services numbered from 1.
 */
public class GoalList extends ListScreen {
    public static GoalList newInstance(String index) {
        GoalList f = new GoalList();
        Bundle args = new Bundle();
        args.putString("index", index);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        ctx.mSetTitle(R.string.goals);
        // The goal type is fixed to MATH. Only the index string comes from the arguments.
        Goal.loads(ctx, Goal.Type.MATH, getArguments().getString("index"), new Goal.LoadsCallback() {
            @Override
            public void success(Goal[] goals) {
                adp.clear();
                for (Goal goal : goals) {
                    adp.add(new ServiceListHeaderItem(ctx, goal));
                    // num restarts for every goal. Goals A with two services and B with one give:
                    // header A, 1, 2, header B, 1.
                    int num = 1;
                    for (Service service : goal.services()) adp.add(new ServiceListItem(ctx, service, num++));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }
        });
    }
}
