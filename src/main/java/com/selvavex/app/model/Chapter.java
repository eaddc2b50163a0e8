/*
 * Holds one chapter name, read from the "name" field of JSON or from a Parcel, and passes it
 * through intents and bundles as a Parcelable.
 */
package com.selvavex.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvavex.app.util.JSON;

/**
 * 章节: a chapter of a textbook.
 */
public class Chapter implements Parcelable {
    private String name;

    public Chapter(JSON json) {
        name = json.getString("name");
    }

    /**
     * Reads the single string in the same position writeToParcel puts it. A second field would
     * have to be added to both in the same order.
     */
    public Chapter(Parcel in) {
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    public static final Parcelable.Creator<Chapter> CREATOR = new Parcelable.Creator<Chapter>() {
        @Override
        public Chapter createFromParcel(Parcel source) {
            return new Chapter(source);
        }

        @Override
        public Chapter[] newArray(int size) {
            return new Chapter[size];
        }
    };
}
