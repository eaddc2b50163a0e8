/*
 * Models a comment as its text, author name and creation time, together with the SessionInterface
 * that sends it. create posts a new comment's text for an assignment and turns the server's JSON
 * reply into a fresh Comment for the callback. The static loads fetches a JSON array and builds
 * one Comment per element. On a network failure both show an alert before calling the callback's
 * failure method, which is named differently in the two callback interfaces.
 */
package com.selvavex.app.model;

import com.devspark.appmsg.AppMsg;
import com.selvavex.app.R;
import com.selvavex.app.util.JSON;
import com.selvavex.app.util.SessionInterface;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;

/**
 * A comment on an assignment. A Comment built with null JSON is a new one, sent by create.
 */
public class Comment {
    public static final String TAG = "MODEL_COMMENT";

    /**
     * Kept so that create, and Comments built from loaded or created replies, can reach the
     * session, the context and resources.
     */
    private SessionInterface ctx;
    private String text;
    private String name;
    private Date createdAt;

    /**
     * Null json leaves text, name and createdAt null. Such a comment only needs setText before
     * create.
     */
    public Comment(SessionInterface ctx, JSON json) {
        this.ctx = ctx;
        if (json != null) {
            text = json.getString("text");
            name = json.getString("name");
            createdAt = json.getDate("created_at");
        }
    }

    public static interface UpdateCallback {
        public void success(Comment comment);

        public void failure(Throwable err, String res);
    }

    /**
     * Its failure method is onFailure, while UpdateCallback's is failure. Callers must implement
     * the matching name.
     */
    public static interface LoadsCallback {
        public void success(Comment[] comments);

        public void onFailure(Throwable err, String res);
    }

    /**
     * Only the text and the assignment id are sent, with the session's authenticity_token. This
     * object is not updated afterwards.
     */
    public void create(String assignmentId, final UpdateCallback callback) {
        RequestParams p = new RequestParams();
        p.put("authenticity_token", ctx.getSession().get("authenticity_token"));
        p.put("comment[assignment_id]", assignmentId);
        p.put("comment[text]", text);
        ctx.getSession().post(R.string.comment_url, p, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String res) {
                // The callback gets a new Comment parsed from the reply, carrying the server's
                // name and created_at, rather than this one.
                callback.success(new Comment(ctx, new JSON(res)));
            }

            @Override
            public void onFailure(Throwable err, String res) {
                // The alert is shown here, so callers need not show their own network message.
                AppMsg.makeText(ctx.getContext(), R.string.comment_failed_network, AppMsg.STYLE_ALERT).show();
                callback.failure(err, res);
            }
        });
    }

    /**
     * The comments of one assignment, newest first; with a null id, all comments.
     */
    public static void loads(final SessionInterface ctx, String assignmentId, final LoadsCallback callback) {
        String url = ctx.getResString(R.string.comment_url);
        // The id is appended as it stands, without encoding. An id "abc" gives the comment URL
        // followed by "?assignment=abc".
        if (assignmentId != null) url += "?assignment=" + assignmentId;
        ctx.getSession().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String res) {
                // Comments keep the reply's order. Nothing here sorts them, so any newest-first
                // order comes from the server.
                JSON.Array arr = new JSON.Array(res);
                Comment[] comments = new Comment[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    comments[i] = new Comment(ctx, arr.getJSON(i));
                }
                callback.success(comments);
            }

            @Override
            public void onFailure(Throwable err, String res) {
                AppMsg.makeText(ctx.getContext(), R.string.comment_failed_network, AppMsg.STYLE_ALERT).show();
                callback.onFailure(err, res);
            }
        });
    }

    public void setText(String text) {
        this.text = text;
    }

    public String text() {
        return text;
    }

    public String name() {
        return name;
    }

    public Date createdAt() {
        return createdAt;
    }
}
