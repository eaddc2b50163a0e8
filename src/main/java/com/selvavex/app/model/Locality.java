/*
 * Holds only a locality's id, taken from the JSON "_id" field, and carries it through bundles as a
 * Parcelable.
 */
package com.selvavex.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvavex.app.util.JSON;

/**
 * 地区: a locality of a province; schools are loaded by its id.
 */
public class Locality implements Parcelable {
    private String id;

    public Locality(JSON json) {
        // The JSON key is "_id", not "id".
        id = json.getString("_id");
    }

    public Locality(Parcel in) {
        id = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This must stay in step with the Parcel constructor, which reads the same single string
        // back.
        dest.writeString(id);
    }

    public String id() {
        return id;
    }

    public static final Parcelable.Creator<Locality> CREATOR = new Parcelable.Creator<Locality>() {
        @Override
        public Locality createFromParcel(Parcel source) {
            return new Locality(source);
        }

        @Override
        public Locality[] newArray(int size) {
            return new Locality[size];
        }
    };
}
