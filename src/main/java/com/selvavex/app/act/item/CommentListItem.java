/*
 * Builds the two-line row for one comment: author and time on the first line, comment text on the
 * second.
 */
package com.selvavex.app.act.item;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.selvavex.app.model.Comment;

/**
 * One comment: its author and time, then its text.
 */
public class CommentListItem {
    private Activity ctx;
    private Comment comment;

    public CommentListItem(Activity ctx, Comment comment) {
        this.ctx = ctx;
        this.comment = comment;
    }

    public View getView() {
        // The first line is the name, two spaces, then createdAt in yyyy-MM-dd HH:mm form. HH
        // gives a 24-hour clock, so an afternoon time shows as 14:05, not 2:05.
        View v = View.inflate(ctx, android.R.layout.simple_list_item_2, null);
        ((TextView) v.findViewById(android.R.id.text1)).setText(comment.name() + "  " + DateFormat.format("yyyy-MM-dd HH:mm", comment.createdAt()));
        ((TextView) v.findViewById(android.R.id.text2)).setText(comment.text());
        return v;
    }
}
