/*
 * Collects sign-up fields through setters and posts them as card[...] form fields to the card URL
 * through the activity's session. The raw reply string is handed to the caller untouched. The
 * nested Question sends a "viewed" mark for one question. It does this only while the session
 * check passes, and it logs any failure under the outer TAG.
 */
package com.selvavex.app.model;

import android.app.Activity;
import android.util.Log;

import com.selvavex.app.R;
import com.selvavex.app.util.Session;
import com.selvavex.app.util.SlidingActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 学习卡: the account a student signs up with. reg hands the server's raw reply on, which carries
 * the fields that Session.save stores.
 */
public class Card {
    public static final String TAG = "MODEL_CARD";

    /**
     * Only its session is used, for posting in reg.
     */
    private SlidingActivity ctx;
    private String name;
    private String mobile;
    private String email;
    private String password;

    public Card(SlidingActivity ctx) {
        this.ctx = ctx;
    }

    public static interface UpdateCallback {
        public void success(String res);

        public void failure(Throwable err, String res);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The fields are read when reg runs, so every setter call must come first. reg does no
     * parsing: success and failure both pass the raw reply through to the callback.
     */
    public void reg(final UpdateCallback callback) {
        RequestParams p = new RequestParams();
        p.put("card[name]", name);
        p.put("card[mobile]", mobile);
        p.put("card[email]", email);
        p.put("card[password]", password);
        ctx.getSession().post(R.string.card_url, p, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String res) {
                callback.success(res);
            }

            @Override
            public void onFailure(Throwable err, String res) {
                callback.failure(err, res);
            }
        });
    }

    /**
     * A question as seen by the signed-in card.
     */
    public static class Question {
        /**
         * The id is appended to the card question URL, so it must be exactly the path segment the
         * server expects.
         */
        private String id;

        public Question(Activity ctx, String id) {
            this.id = id;
        }

        /**
         * Records that the card viewed this question. Without a session nothing is sent, and a
         * failure is only logged.
         */
        public void viewed(Activity ctx, Session session) {
            // A failed session check ends the call silently, with no callback and no log.
            if (!session.check()) return;
            // With an id "abc" the URL is the card_question_url string followed by "abc.json".
            String url = ctx.getString(R.string.card_question_url) + this.id + ".json";
            RequestParams p = new RequestParams();
            p.put("authenticity_token", session.get("authenticity_token"));
            // The request goes out as a POST with _method set to put, so a server that honours
            // that field treats it as an update.
            p.put("_method", "put");
            p.put("question[viewed]", "true");
            session.post(url, p, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable e, String res) {
                    // Only failure is handled here, and TAG resolves to the enclosing Card's
                    // "MODEL_CARD".
                    Log.d(TAG, "viewed, onFailure: " + res);
                }
            });
        }
    }
}
