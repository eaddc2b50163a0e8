/*
 * Holds a service's id, name and description, taken from JSON or from a Parcel, so the same object
 * can come from a server reply or from fragment arguments.
 */
package com.selvavex.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvavex.app.util.JSON;

/**
 * A service of an app or a goal, built from JSON or passed as a Parcelable.
 */
public class Service implements Parcelable {
    private String id;
    private String name;
    private String description;

    public Service(JSON json) {
        // The id comes from the "_id" field.
        id = json.getString("_id");
        name = json.getString("name");
        description = json.getString("description");
    }

    /**
     * The order id, name, description must match writeToParcel exactly, or the fields would be
     * swapped on the way back.
     */
    public Service(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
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

    public static final Parcelable.Creator<Service> CREATOR = new Parcelable.Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel source) {
            return new Service(source);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };
}
