/*
 * Loads and carries the list of provinces; each province has an id, a title and an optional array
 * of localities. loadAll first delivers any list cached in private SharedPreferences. It then
 * fetches the list through the activity's session, delivers the fresh list, and stores the raw
 * response text as the new cache. Callback.all can therefore run twice for one call, once from the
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

import java.util.Arrays;

/**
 * 省份
 * <p/>
 */
public class Province implements Parcelable {

    public static final String TAG = "MODEL_PROVINCE";

    public static final Parcelable.Creator<Province> CREATOR = new Parcelable.Creator<Province>() {
        public Province createFromParcel(Parcel in) {
            return new Province(in);
        }

        public Province[] newArray(int size) {
            return new Province[size];
        }
    };

    private String id;
    private String title;
    private Locality[] localities;

    public Province(String json) {
        this(new JSON(json));
    }

    public Province(JSON json) {
        id = json.getString("_id");
        title = json.getString("title");
        // A province without a "localities" key keeps localities as null, not as an empty array,
        // so callers of localities() must handle null.
        if (!json.has("localities")) {
            return;
        }
        JSON.Array arr = json.getJSONArray("localities");
        localities = new Locality[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            localities[i] = new Locality(arr.getJSONObject(i));
        }
    }

    public Province(Parcel in) {
        id = in.readString();
        title = in.readString();
        Parcelable[] arr = in.readParcelableArray(Locality.class.getClassLoader());
        // localities may have been written as null
        localities = arr == null ? null : Arrays.copyOf(arr, arr.length, Locality[].class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeParcelableArray(localities, 0);
    }

    /**
     * Parses a JSON array of province objects in order and hands the whole array to the callback
     * in a single call.
     */
    private static void loadAll(String s, Callback callback) {
        JSON.Array arr = new JSON.Array(s);
        Province[] provinces = new Province[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            provinces[i] = new Province(arr.getJSONObject(i));
        }
        callback.all(provinces);
    }

    public static void loadAll(final SlidingActivity ctx, final Callback callback) {
        final SharedPreferences sp = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // The cache holds the text of the last successful response under the key "all". On first
        // use it is null, so nothing is delivered until the server replies.
        String s = sp.getString("all", null);
        if (s != null) {
            loadAll(s, callback);
        }
        ctx.getSession().get(R.string.province_url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String s) {
                loadAll(s, callback);
                // The cache is written only after the response has been parsed and delivered. A
                // failed request leaves the old cache in place and only shows an alert.
                sp.edit().putString("all", s).commit();
            }

            @Override
            public void onFailure(Throwable e, String s) {
                AppMsg.makeText(ctx, R.string.province_failed_network, AppMsg.STYLE_ALERT).show();
            }
        });
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    public Locality[] localities() {
        return localities;
    }

    public interface Callback {
        void all(Province[] provinces);
    }
}
