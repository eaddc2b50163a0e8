/*
 * Loads and carries the schools of one locality, optionally filtered by phase. load first delivers
 * any list cached in private SharedPreferences, under a key made from the locality id and the
 * phase name. It then requests the same list from the server, delivers the fresh list, and
 * replaces the cached entry. Callback.res can therefore run twice for a single call, once from the
 * cache and once from the network.
 */
package com.selvavex.app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.devspark.appmsg.AppMsg;
import com.selvavex.app.R;
import com.selvavex.app.util.JSON;
import com.selvavex.app.util.SlidingActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 学校
 * <p/>
 */
public class School implements Parcelable {

    public static final Parcelable.Creator<School> CREATOR = new Parcelable.Creator<School>() {
        public School createFromParcel(Parcel in) {
            return new School(in);
        }

        public School[] newArray(int size) {
            return new School[size];
        }
    };

    private String id;
    private String title;


    public School(String s) {
        this(new JSON(s));
    }

    public School(JSON json) {
        id = json.getString("_id");
        title = json.getString("title");
    }

    public School(Parcel in) {
        id = in.readString();
        title = in.readString();
    }

    /**
     * Parses a JSON array of school objects in order and passes all of them to the callback in a
     * single call.
     */
    public static void load(String s, Callback callback) {
        JSON.Array arr = new JSON.Array(s);
        School[] schools = new School[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            schools[i] = new School(arr.getJSONObject(i));
        }
        callback.res(schools);
    }

    public static void load(final SlidingActivity ctx, final Locality locality, Phase phase,
                            final Callback callback) {
        // With no locality, nothing is loaded, no request is made, and the callback is never
        // called.
        if (locality == null) {
            return;
        }
        final SharedPreferences sp = ctx.getSharedPreferences("model_school", Context.MODE_PRIVATE);
        // The cache key is the locality id followed directly by the phase name, with no separator.
        // For example, "L1" and "high" give "L1high"; without a phase the key is just "L1".
        final StringBuilder tag = new StringBuilder();
        tag.append(locality == null
                ? ""
                : locality.id());
        tag.append(phase == null
                ? ""
                : phase.name());
        String s = sp.getString(tag.toString(), null);
        if (s != null) {
            load(s, callback);
        }
        // The URL becomes school_url + "?locality_id=L1&type=high"; the type parameter is left out
        // when phase is null.
        String url = ctx.getString(R.string.school_url);
        url += "?locality_id=" + locality.id();
        if (phase != null) {
            url += "&type=" + phase.name();
        }
        ctx.getSession().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String s) {
                load(s, callback);
                // The cache entry is written only after load has delivered the response. A failed
                // request keeps the old entry and only shows an alert.
                sp.edit().putString(tag.toString(), s).commit();
            }

            @Override
            public void onFailure(Throwable e, String s) {
                AppMsg.makeText(ctx, R.string.school_failed_network, AppMsg.STYLE_ALERT).show();
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    public interface Callback {
        void res(School[] schools);
    }
}
