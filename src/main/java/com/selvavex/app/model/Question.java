/*
 * Models a question with its id, description, order, a picture and a list of mistakes, and loads
 * pages of questions into a list adapter. The public refresh builds the request URL and shows any
 * cached first page at once. When reload is set, it then fetches from the server and redraws the
 * list only if the response differs from the cached text. The private refresh parses a response
 * and passes each question to the LoadMore host through addItem. Picture turns a stored image
 * address into a URL for a given size, and SampleQuestion is a fixed example built in a static
 * block.
 */
package com.selvavex.app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.devspark.appmsg.AppMsg;
import com.selvavex.app.R;
import com.selvavex.app.util.JSON;
import com.selvavex.app.util.ListAdapter;
import com.selvavex.app.util.Photograph;
import com.selvavex.app.util.SessionInterface;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Arrays;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;

/**
 * 题目
 */
public class Question implements Parcelable {
    public static final Question SampleQuestion;

    static {
        SampleQuestion = new Question();
        // The id must be set before the next line runs. Reading Picture.SamplePicture can run
        // Picture's static block, which copies SampleQuestion.id into the sample picture.
        SampleQuestion.id = "529ff72b418297202a00000c";
        SampleQuestion.picture = Picture.SamplePicture;
        SampleQuestion.mistakes = new Mistake[]{Mistake.SampleMistake};
    }

    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
        public Question createFromParcel(Parcel in) {
            return new Question(in);
        }

        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

    private String id;
    private String description;
    private String order;
    private Picture picture;
    private Mistake[] mistakes;

    public Question() {

    }

    public Question(JSON json) {
        id = json.getString("_id");
        description = json.getString("description");
        order = json.getString("order");
        picture = new Picture();
        // The picture id joins the question id with the encoded updated_at value. For example,
        // "_id" "q1" and updated_at "a b" give "q1a%20b", so a question whose updated_at changes
        // gets a new picture id.
        picture.setId(json.getString("_id") + Uri.encode(json.getString("updated_at")));
        picture.setSrc(json.getString("pic"));
        JSON.Array arr = json.getJSONArray("mistakes");
        mistakes = new Mistake[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            mistakes[i] = new Mistake(arr.getJSONObject(i));
        }
    }

    public Question(Parcel in) {
        id = in.readString();
        description = in.readString();
        order = in.readString();
        picture = in.readParcelable(Picture.class.getClassLoader());
        Parcelable[] arr = in.readParcelableArray(Mistake.class.getClassLoader());
        mistakes = Arrays.copyOf(arr, arr.length, Mistake[].class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(description);
        dest.writeString(order);
        dest.writeParcelable(picture, flags);
        dest.writeParcelableArray(mistakes, flags);
    }

    public String id() {
        return id;
    }

    public String description() {
        return description;
    }

    public String order() {
        return order;
    }

    public Picture picture() {
        return picture;
    }

    public Mistake[] getMistakes() {
        return mistakes;
    }

    public static synchronized void refresh(final LoadMore ctx, final ListAdapter adp,
                                            final PullToRefreshLayout ptrLayout, final ListAdapter.Item pgItem,
                                            final ListAdapter.Item endItem,
                                            final Knowledge knowledge, boolean reload,
                                            final LoadMoreItem last) {
        // The "?1" starts the query string, so each later parameter can begin with "&". With a
        // knowledge and a last item, the URL becomes base + "?1&knowledge=K&p_id=Q", where Q is
        // the id of the last question already shown.
        String url = ctx.getResString(R.string.questions_url) + "?1";
        if (knowledge != null) {
            url += "&knowledge=" + knowledge.id();
        }
        if (last != null) {
            url += "&p_id=" + last.question().id();
        }
        Log.d("refresh", url);
        // The cache is looked up by the encoded URL, so each knowledge filter and each page has
        // its own entry. The response text is stored under the simple class name of Question.
        final SharedPreferences sp = ctx.getSharedPreferences(Uri.encode(url));
        final String spRes = sp.getString(Question.class.getSimpleName(), null);
        // Only the first page, where there is no last item, is drawn from the cache; later pages
        // appear only when the server replies.
        if (last == null) {
            refresh(ctx, adp, endItem, knowledge, spRes, last);
        }
        if (!reload) {
            return;
        }
        if (last != null) {
            // When loading more, a progress item already in the adapter means a load-more request
            // is still running, so a second one is not started.
            if (adp.getPosition(pgItem) != -1) {
                return;
            }
            adp.add(pgItem);
        } else {
            // The first page shows the pull-to-refresh spinner instead of adding the progress
            // item.
            ptrLayout.setRefreshing(true);
        }
        ctx.getSession().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String res) {
                adp.remove(pgItem);
                // An unchanged response is not redrawn, so the list that the cached copy already
                // filled is not cleared and rebuilt. Only first-page responses are saved back to
                // the cache.
                if (!res.equals(spRes)) {
                    refresh(ctx, adp, endItem, knowledge, res, last);
                    if (last == null) {
                        sp.edit().putString(Question.class.getSimpleName(), res).commit();
                    }
                }
                // Both success and failure call setRefreshComplete, including after a load-more
                // request, so the spinner ends either way.
                ptrLayout.setRefreshComplete();
            }

            @Override
            public void onFailure(Throwable err, String msg) {
                AppMsg.makeText(ctx.getContext(), R.string.question_failed_network, AppMsg.STYLE_ALERT).show();
                adp.remove(pgItem);
                ptrLayout.setRefreshComplete();
            }
        });
    }

    private static synchronized void refresh(LoadMore ctx, ListAdapter adp,
                                             ListAdapter.Item endItem, Knowledge knowledge, String json, LoadMoreItem last) {
        // A null text means nothing was cached for this URL, so the list is left unchanged.
        if (json == null) {
            return;
        }
        // The first page replaces the whole list; later pages are appended after the items already
        // shown.
        if (last == null) {
            adp.clear();
        }
        JSON.Array arr = new JSON.Array(json);
        // An empty response appends endItem instead of any question.
        if (arr.length() == 0) {
            adp.add(endItem);
        }
        for (int i = 0; i < arr.length(); i++) {
            ctx.addItem(new Question(arr.getJSON(i)));
        }
    }

    /**
     * A list item that knows which question it shows; refresh uses that question's id as the p_id
     * paging parameter.
     */
    public static abstract class LoadMoreItem implements ListAdapter.Item {
        public abstract Question question();
    }

    public static class Picture extends Photograph implements Parcelable {

        public static final Picture SamplePicture = new Picture();
        public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>() {
            public Picture createFromParcel(Parcel in) {
                return new Picture(in);
            }

            public Picture[] newArray(int size) {
                return new Picture[size];
            }
        };

        static {
            SamplePicture.setId(Question.SampleQuestion.id);
            SamplePicture.setSrc("https://app-host.example/app/questions/" +
                    Question.SampleQuestion.id + "/pic?path=topic.png");
        }

        public Picture() {

        }

        public Picture(Parcel in) {
            super(in);
        }

        @Override
        public String src(Context ctx, int w, int h) {
            // Returns null for a missing or empty src. Otherwise it appends the size to a src that
            // already has a query string; for example, a src ending in "?path=topic.png" with w
            // 100 and h 50 becomes "...?path=topic.png&w=100&h=50".
            return src == null || src.equals("") ? null : src + "&w=" + w + "&h=" + h;
        }

        @Override
        public String uploadUrl(Context ctx) {
            // Question pictures have no upload address.
            return null;
        }
    }

    /**
     * The host that refresh works with: it receives each parsed question through addItem. Through
     * SessionInterface it also supplies the session, the resource strings and the preferences that
     * refresh uses.
     */
    public interface LoadMore extends SessionInterface {
        void addItem(Question question);

        void isLast(LoadMoreItem last);
    }
}
