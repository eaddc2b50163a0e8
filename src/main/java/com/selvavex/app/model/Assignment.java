/*
 * Models an assignment with its names, counters, an optional picture, a package and a team, built
 * from JSON or a Parcel, and loads assignment lists for a service and question lists for an
 * assignment. Both loaders follow one pattern. A JSON reply cached in shared preferences is parsed
 * and delivered at once. A network request follows, and its reply is parsed, delivered and cached
 * only when its text differs from the cache. The nested Picture turns a stored source path into a
 * sized image URL.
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
import com.selvavex.app.util.Photograph;
import com.selvavex.app.util.SessionInterface;
import com.selvavex.app.util.SlidingActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class Assignment implements Parcelable {
    public static final String TAG = "MODEL_ASSIGNMENT";
    
    private String id;
    private String name;
    private String code;
    private String description;
    private int cardCount;
    private int viewCount;
    private int commentCount;
    private Picture picture;
    private Package pkg;
    private Team team;
    
    public Assignment(String json) {
        this(new JSON(json));
    }
    
    /**
     * The c_count, v_count and comment_count keys feed the three counters, and the package and
     * team keys are read as nested objects and passed to Package and Team.
     */
    public Assignment(JSON json) {
        id = json.getString("_id");
        name = json.getString("name");
        code = json.getString("code");
        description = json.getString("description");
        cardCount = json.getInt("c_count");
        viewCount = json.getInt("v_count");
        commentCount = json.getInt("comment_count");
        // A picture is created only when the pic string is longer than 3 characters; otherwise
        // picture stays null, and picture() returns null.
        if(json.getString("pic").length()>3) {
            picture = new Picture();
            // The picture id joins the assignment id with the URI-encoded updated_at value, so a
            // later update time gives the same assignment a different picture id.
            picture.setId(json.getString("_id")+Uri.encode(json.getString("updated_at")));
            picture.setSrc(json.getString("pic"));
        }
        pkg = new Package(json.getJSON("package"));
        team = new Team(json.getJSON("team"));
    }
    
    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change to either method
     * must be mirrored in the other.
     */
    public Assignment(Parcel in) {
        id = in.readString();
        name = in.readString();
        code = in.readString();
        description = in.readString();
        cardCount = in.readInt();
        viewCount = in.readInt();
        commentCount = in.readInt();
        // readParcelable returns null where writeParcelable wrote null, so an assignment without a
        // picture still has a null picture after the round trip.
        picture = in.readParcelable(Picture.class.getClassLoader());
        pkg = in.readParcelable(Package.class.getClassLoader());
        team = in.readParcelable(Team.class.getClassLoader());
    }
    
    /**
     * all receives the parsed list; onFailure is called only from loadAll's network failure path,
     * after the alert is shown.
     */
    public static interface Callback {
        public void all(Assignment[] assignments);
        public void onFailure(Throwable err,String res);
    }
    
    /**
     * Has no failure method, so a failed question request only shows an alert.
     */
    public static interface QuestionsCallback {
        public void all(Question[] questions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(description);
        dest.writeInt(cardCount);
        dest.writeInt(viewCount);
        dest.writeInt(commentCount);
        dest.writeParcelable(picture, flags);
        dest.writeParcelable(pkg, flags);
        dest.writeParcelable(team, flags);
    }

    /**
     * Parses a JSON array reply into assignments in array order; an empty array gives the callback
     * a zero-length array.
     */
    private static void loadAll(final String res, final Callback callback) {
        final JSON.Array arr = new JSON.Array(res);
        final Assignment[] assignments = new Assignment[arr.length()];
        for(int i=0;i<arr.length();i++) {
            assignments[i] = new Assignment(arr.getJSONObject(i));
        }
        callback.all(assignments);
    }
    
    /**
     * The cache is kept per service, in a file named TAG plus the service id, under the key all.
     * For example, id s1 requests assignment_url?service=s1. The callback may run twice, first
     * from the cache and then from a changed reply; an unchanged reply triggers no second call.
     */
    public static void loadAll(final SlidingActivity ctx, final String id, final Callback callback) {
        final SharedPreferences sp = ctx.getSharedPreferences(TAG+id);
        final String spRes = sp.getString("all", null);
        if(spRes != null) {
            loadAll(spRes, callback);
        }
        final StringBuilder _url = new StringBuilder();
        _url.append(ctx.getString(R.string.assignment_url));
        _url.append("?service=");
        _url.append(id);
        final String url = _url.toString();
        
        Log.d(TAG,"url: "+url);
        
        ctx.getSession().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String res) {
                // Comparing the raw reply text with the cache avoids parsing and delivering the
                // same data again; the cache is written after delivery.
                if(spRes == null || !spRes.equals(res)) {
                    loadAll(res, callback);
                    sp.edit().putString("all", res).commit();
                }
            }
            @Override
            public void onFailure(Throwable err, String res) {
                AppMsg.makeText(ctx, R.string.assignment_failed_network, AppMsg.STYLE_ALERT).show();
                callback.onFailure(err, res);
            }
        });
    }
    
    /**
     * Turns each element of the reply array into a Question and delivers them in array order.
     */
    private void loadQuestions(final String res, final QuestionsCallback callback) {
        final JSON.Array arr = new JSON.Array(res);
        final Question[] questions = new Question[arr.length()];
        for(int i=0;i<arr.length();i++) {
            questions[i] = new Question(arr.getJSON(i));
        }
        callback.all(questions);
    }
    
    /**
     * Reads resources, the session and the context through SessionInterface. The cache file is TAG
     * plus this assignment's id, under the key all, which is the same file-name form and key that
     * loadAll uses with a service id.
     */
    public void loadQuestions(final SessionInterface ctx, final QuestionsCallback callback) {
        final SharedPreferences sp = ctx.getSharedPreferences(TAG+id);
        final String spRes = sp.getString("all", null);
        if(spRes != null) {
            loadQuestions(spRes, callback);
        }
        final StringBuilder _url = new StringBuilder();
        _url.append(ctx.getResString(R.string.questions_url));
        _url.append("?assignment=");
        _url.append(id);
        String url = _url.toString();
        
        ctx.getSession().get(url, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, String res) {
                if(spRes == null || !spRes.equals(res)) {
                    loadQuestions(res, callback);
                    sp.edit().putString("all", res).commit();
                }
            }
            @Override
            public void onFailure(Throwable err, String res) {
                // On failure an alert is shown through the interface's context, and the callback
                // is not notified.
                AppMsg.makeText(ctx.getContext(), R.string.question_failed_network, AppMsg.STYLE_ALERT).show();
            }
        });
        
    }
    
    public static final Parcelable.Creator<Assignment> CREATOR = new Parcelable.Creator<Assignment>() {
        @Override
        public Assignment createFromParcel(Parcel source) {
            return new Assignment(source);
        }
        
        @Override
        public Assignment[] newArray(int size) {
            return new Assignment[size];
        }
    };

    public String id() {
        return id;
    }
    
    public String name() {
        return name;
    }
    
    public String code() {
        return code;
    }
    
    public String description() {
        return description;
    }
    
    public int cardCount() {
        return cardCount;
    }
    
    public int viewCount() {
        return viewCount;
    }
    
    public int commentCount() {
        return commentCount;
    }
    
    public Picture picture() {
        return picture;
    }
    
    public Package getPackage() {
        return pkg;
    }
    
    public Team team() {
        return team;
    }
    
    public static class Picture extends Photograph implements Parcelable {
        public Picture() {}
        
        public Picture(Parcel in) {
            super(in);
        }

        /**
         * Returns null when src is null or empty. Otherwise it builds the root URL plus
         * /app/gridfs/?w=&h=&src=, with src URI-encoded; for example, w=320, h=240 and src "a b"
         * end in ?w=320&h=240&src=a%20b.
         */
        @Override
        public String src(Context ctx, int w, int h) {
            return (src!=null && !src.equals(""))?new StringBuilder()
                    .append(ctx.getResources().getString(R.string.selvavex_url_root))
                    .append("/app/gridfs/")
                    .append("?w=").append(w)
                    .append("&h=").append(h)
                    .append("&src=").append(Uri.encode(src))
                    .toString():null;
        }

        @Override
        public String uploadUrl(Context ctx) {
            // This picture type has no upload address and always returns null.
            return null;
        }
        
        public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>() {
            @Override
            public Picture createFromParcel(Parcel source) {
                return new Picture(source);
            }
            
            @Override
            public Picture[] newArray(int size) {
                return new Picture[size];
            }
        };
    }
    
}
