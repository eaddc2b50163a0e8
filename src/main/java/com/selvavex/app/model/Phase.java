/*
 * Describes a school phase as a pair: name is the key sent to the server, and title is the text
 * shown to users. School.load passes name as the type parameter and also uses it in its cache key.
 * ALL lists the seven phases in a fixed order; any other instance comes from the constructor or
 * from a Parcel.
 */
package com.selvavex.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 学段
 * <p/>
 */
public class Phase implements Parcelable {

    public static final Phase[] ALL = new Phase[] { // 全部学段
        new Phase("middle", "初中"),
        new Phase("high", "高中"),
        new Phase("university", "大学"),
        new Phase("kaoyan", "考研"),
        new Phase("zzyjs", "在职研究生"),
        new Phase("MBA", "MBA联考"),
        new Phase("crgk", "成人高考")
    };

    public static final Parcelable.Creator<Phase> CREATOR = new Parcelable.Creator<Phase>() {
        public Phase createFromParcel(Parcel in) {
            return new Phase(in);
        }

        public Phase[] newArray(int size) {
            return new Phase[size];
        }
    };

    private String name;
    private String title;

    public Phase(String n, String t) {
        name = n;
        title = t;
    }

    /**
     * Reads name and then title, matching the order that writeToParcel uses.
     */
    public Phase(Parcel in) {
        name = in.readString();
        title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(title);
    }

    public String name() {
        return name;
    }

    public String title() {
        return title;
    }
}
