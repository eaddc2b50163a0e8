/*
 * Holds an app record, with its id, name, description and services, parsed from JSON or restored
 * from a Parcel, and fetches it from the server. load first hands back any copy cached in shared
 * preferences. It then requests the app by code and passes the reply to the callback only when it
 * differs from that cache, storing the new reply afterwards. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.selvavex.app.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.devspark.appmsg.AppMsg;
import com.selvavex.app.R;
import com.selvavex.app.util.JSON;
import com.selvavex.app.util.SlidingActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Arrays;

public class App implements Parcelable {
    public static final String TAG = "MODEL_APP";
    
    private String id;
    private String name;
    private String description;
    private Service[] services;
    
    public App(String json) {
        this(new JSON(json));
    }
    
    /**
     * Each element of the services array becomes a Service; an empty array gives a zero-length
     * services array.
     */
    public App(JSON json) {
        id = json.getString("_id");
        name = json.getString("name");
        description = json.getString("description");
        JSON.Array arr = json.getJSONArray("services");
        services = new Service[arr.length()];
        for(int i=0;i<arr.length();i++) {
            services[i] = new Service(arr.getJSON(i));
        }
    }
    
    public App(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        // readParcelableArray yields a Parcelable[], so Arrays.copyOf with Service[].class builds
        // a real Service[], which a plain cast could not produce.
        Parcelable[] arr = in.readParcelableArray(Service.class.getClassLoader());
        services = Arrays.copyOf(arr, arr.length, Service[].class);
    }
    
    public static interface Callback {
        public void success(App app);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeParcelableArray(services, flags);
    }
    
    /**
     * The callback can fire twice: once at once from the cache, and again from the network reply
     * when that reply differs. On a network failure only an alert is shown and the callback is not
     * called.
     */
    public static void load(final SlidingActivity ctx, final Callback callback) {
        final SharedPreferences sp = ctx.getSharedPreferences(TAG);
        final String spRes = sp.getString(TAG, null);
        if(spRes != null) {
            callback.success(new App(new JSON(spRes)));
        }
        
        // For example, an app code of abc yields the app_url resource followed by ?app_code=abc.
        StringBuilder _url = new StringBuilder();
        _url.append(ctx.getString(R.string.app_url));
        _url.append("?app_code=");
        _url.append(ctx.getAppCode());
        String url = _url.toString();
        
        ctx.getSession().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String res) {
                if(spRes == null || !spRes.equals(res)) {
                    final App app = new App(new JSON(res));
                    callback.success(app);
                    // The reply is cached only after the callback has run, in a preferences file
                    // and under a key that are both named TAG.
                    sp.edit().putString(TAG, res).commit();
                }
            }
            @Override
            public void onFailure(Throwable err, String res) {
                AppMsg.makeText(ctx, R.string.app_failed_network, AppMsg.STYLE_ALERT).show();
            }
        });
    }

    public String id() {
        return id;
    }
    
    public String name() {
        return name;
    }
    
    public String description() {
        return description;
    }
    
    public Service[] services() {
        return services;
    }
    
    public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
        @Override
        public App createFromParcel(Parcel source) {
            return new App(source);
        }
        
        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };
    
}
