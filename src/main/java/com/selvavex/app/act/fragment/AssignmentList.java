/*
 * Lists the assignments that Assignment.loadAll returns for the service named in the fragment's
 * arguments, one two-line row each, and opens AssignmentDetailActivity with the tapped assignment.
 * newInstance stores the service and title. onViewCreated reads them back once
 * ListScreen.onCreateView has made adp. It then fills adp from the load callback, and each Item
 * both draws its row and starts the detail screen for its own assignment.
 */
package com.selvavex.app.act.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvavex.app.act.activity.AssignmentDetailActivity;
import com.selvavex.app.model.Assignment;
import com.selvavex.app.util.ListAdapter;

/**
 * The assignments of one service. A tap opens the assignment's detail screen.
 */
public class AssignmentList extends ListScreen {
    /**
     * Both values go into the fragment arguments under "service" and "title", the keys
     * onViewCreated reads, so a fragment recreated by the system still knows what to load.
     */
    public static AssignmentList newInstance(String service, String title) {
        AssignmentList f = new AssignmentList();
        Bundle args = new Bundle();
        args.putString("service", service);
        args.putString("title", title);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        ctx.mSetTitle(getArguments().getString("title"));
        // adp already exists here because ListScreen.onCreateView, which builds it, runs before
        // onViewCreated.
        Assignment.loadAll(ctx, getArguments().getString("service"), new Assignment.Callback() {
            @Override
            public void all(Assignment[] assignments) {
                // Clearing first makes a second load replace the rows instead of appending to
                // them. A failed load leaves whatever rows were there.
                adp.clear();
                for (Assignment a : assignments) adp.add(new Item(a));
            }

            @Override
            public void onFailure(Throwable err, String res) {
            }
        });
    }

    private class Item implements ListAdapter.Item {
        private Assignment assignment;

        Item(Assignment assignment) {
            this.assignment = assignment;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // Each call inflates a fresh platform two-line row: the name goes in the first line
            // and the description in the second.
            View v = View.inflate(ctx, android.R.layout.simple_list_item_2, null);
            ((TextView) v.findViewById(android.R.id.text1)).setText(assignment.name());
            ((TextView) v.findViewById(android.R.id.text2)).setText(assignment.description());
            return v;
        }

        @Override
        public void onClick() {
            // The assignment travels as a Parcelable under "assignment", wrapped in a Bundle extra
            // named "args", the same layout the other screens' intents use.
            Intent i = new Intent(ctx, AssignmentDetailActivity.class);
            Bundle args = new Bundle();
            args.putParcelable("assignment", assignment);
            i.putExtra("args", args);
            ctx.startActivity(i);
        }
    }
}
