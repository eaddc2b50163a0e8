/*
 * Shows every comment as a row in a vertical LinearLayout inside a ScrollView, loaded by
 * Comment.loads with a null assignment id. onCreateView builds that layout and keeps the inner
 * list in a field. onViewCreated, which runs after it, fills that list from the load callback.
 * initCommentView is a separate static helper that drops the comment input layout into a container
 * given to it.
 */
package com.selvavex.app.act.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selvavex.app.act.R;
import com.selvavex.app.act.item.CommentListItem;
import com.selvavex.app.model.Comment;
import com.selvavex.app.util.SessionFragment;

/**
 * The comments screen of the menu: every comment, newest first.
 */
public class CommentList extends SessionFragment {
    private LinearLayout list;

    public static CommentList newInstance() {
        return new CommentList();
    }

    /**
     * Puts the comment input (comment_et, comment_btn) into wrap and returns wrap.
     */
    public static View initCommentView(Activity ctx, View wrap) {
        // wrap must be a ViewGroup or the cast throws. With a root given, View.inflate attaches
        // the layout to it and returns the root, not the inflated input.
        return View.inflate(ctx, R.layout.comment_input, (ViewGroup) wrap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView sv = new ScrollView(getActivity());
        // Every comment's view is built and added at once, since a plain LinearLayout does no
        // recycling.
        list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        return sv;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        ctx.mSetTitle(R.string.comments);
        Comment.loads(ctx, null, new Comment.LoadsCallback() {
            @Override
            public void success(Comment[] comments) {
                // Old rows are removed so that a reload does not duplicate them. On failure
                // Comment.loads already shows an alert, and the list stays as it was.
                list.removeAllViews();
                for (Comment comment : comments) list.addView(new CommentListItem(ctx, comment).getView());
            }

            @Override
            public void onFailure(Throwable err, String res) {
            }
        });
    }
}
