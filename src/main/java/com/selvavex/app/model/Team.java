/*
 * Holds a team's name, taken from the JSON "name" field or from a Parcel, so it can be carried
 * through bundles.
 */
package com.selvavex.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvavex.app.util.JSON;

/**
 * The teaching team an assignment comes from.
 */
public class Team implements Parcelable {
    private String name;

    public Team(JSON json) {
        name = json.getString("name");
    }

    /**
     * Reads the one string that writeToParcel writes.
     */
    public Team(Parcel in) {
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

    public String name() {
        return name;
    }

    public static final Parcelable.Creator<Team> CREATOR = new Parcelable.Creator<Team>() {
        @Override
        public Team createFromParcel(Parcel source) {
            return new Team(source);
        }

        @Override
        public Team[] newArray(int size) {
            return new Team[size];
        }
    };
}
