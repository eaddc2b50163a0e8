/*
 * Holds a question package's id, name, overview, description and question count. It is parsed from
 * JSON, given either as text or as an already parsed object, and carried between components as a
 * Parcelable. There are no setters, so a value changes only by building a new instance.
 */
package com.selvavex.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvavex.app.util.JSON;

/**
 * 试题包
 * <p/>
 */
public class Package implements Parcelable {

    public static final String TAG = "MODEL_PACKAGE";

    public static final Parcelable.Creator<Package> CREATOR = new Parcelable.Creator<Package>() {
        public Package createFromParcel(Parcel in) {
            return new Package(in);
        }

        public Package[] newArray(int size) {
            return new Package[size];
        }
    };

    private String id;
    private String name;
    private String overview;
    private String description;
    private int questionCount;

    /**
     * Parses the text into a JSON object and delegates to the JSON constructor, so both paths read
     * the same keys.
     */
    public Package(String json) {
        this(new JSON(json));
    }

    public Package(JSON json) {
        id = json.getString("_id");
        name = json.getString("name");
        overview = json.getString("overview");
        description = json.getString("description");
        // The count is read as an int from "question_count"; the other four values are read as
        // strings.
        questionCount = json.getInt("question_count");
    }

    /**
     * Must read the four strings and then the count in exactly the order writeToParcel writes
     * them; if either side changes, values land in the wrong fields.
     */
    public Package(Parcel in) {
        id = in.readString();
        name = in.readString();
        overview = in.readString();
        description = in.readString();
        questionCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(overview);
        dest.writeString(description);
        dest.writeInt(questionCount);
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String overview() {
        return overview;
    }

    public String description() {
        return description;
    }

    public int questionCount() {
        return questionCount;
    }
}
