/*
 * Holds a syllabus chapter name and its knowledge points, built either from JSON or from a Parcel.
 * The Parcel layout puts the knowledge array before the name, which is the reverse of the JSON
 * reading order. writeToParcel and the Parcel constructor must therefore keep that same order.
 */
package com.selvavex.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvavex.app.util.JSON;

import java.util.Arrays;

/**
 * 大纲
 */
public class Syllabus implements Parcelable {
    public static final Parcelable.Creator<Syllabus> CREATOR = new Parcelable.Creator<Syllabus>() {
        public Syllabus createFromParcel(Parcel in) {
            return new Syllabus(in);
        }

        public Syllabus[] newArray(int size) {
            return new Syllabus[size];
        }
    };

    /**
     * Both constructors overwrite this initial name.
     */
    private String name = "第一章 集合与函数概念";
    private Knowledge[] knowledges;

    public Syllabus(Parcel in) {
        // readParcelableArray returns a Parcelable[], so the result is copied into a Knowledge[]
        // because a direct cast would fail.
        Parcelable[] arr = in.readParcelableArray(Knowledge.class.getClassLoader());
        knowledges = Arrays.copyOf(arr, arr.length, Knowledge[].class);
        name = in.readString();
    }

    public Syllabus(JSON json) {
        name = json.getString("name");
        // Builds one Knowledge per element of "knowledges", in array order.
        JSON.Array arr = json.getJSONArray("knowledges");
        knowledges = new Knowledge[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            knowledges[i] = new Knowledge(arr.getJSONObject(i));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelableArray(knowledges, 0);
        dest.writeString(name);
    }

    public String getName() {
        return name;
    }

    public Knowledge[] getKnowledges() {
        return knowledges;
    }
}
