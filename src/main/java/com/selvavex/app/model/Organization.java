/*
 * Models an exam organization as a tree: each Organization holds Exams, each Exam holds Papers,
 * and each Paper holds Pictures. Every level can be built from a JSON object, where the
 * constructor walks the child array and builds each child from the matching element, or rebuilt
 * from a Parcel. When writing to a Parcel, each level writes its own strings and then passes its
 * child array to writeParcelableArray, so the children serialize themselves in turn. Paper and
 * Picture also keep fixed SAMPLE instances that are filled in by static blocks. Picture supplies
 * the URL for fetching a resized image and the URL for uploads.
 */
package com.selvavex.app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.selvavex.app.R;
import com.selvavex.app.util.JSON;
import com.selvavex.app.util.Photograph;

import java.util.Arrays;

/**
 * 考试机构
 * <p/>
 */
public class Organization implements Parcelable {

    public static final Parcelable.Creator<Organization> CREATOR = new Parcelable.Creator<Organization>() {
        public Organization createFromParcel(Parcel in) {
            return new Organization(in);
        }

        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };

    private String id;
    private String name;
    private Exam[] exams;

    /**
     * Reads "_id", "name" and the "exams" array, and keeps the JSON order, so exams[i] is built
     * from element i.
     */
    public Organization(JSON json) {
        id = json.getString("_id");
        name = json.getString("name");
        JSON.Array arr = json.getJSONArray("exams");
        exams = new Exam[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            exams[i] = new Exam(arr.getJSONObject(i));
        }
    }

    /**
     * Reads the fields in the exact order that writeToParcel writes them (id, name, then exams).
     * Changing one side without the other misaligns every later read.
     */
    public Organization(Parcel in) {
        id = in.readString();
        name = in.readString();
        // readParcelableArray returns a Parcelable[] even when every element is an Exam. The
        // result is therefore copied into a new Exam[]. A plain cast of the returned array to
        // Exam[] would throw ClassCastException.
        Parcelable[] arr = in.readParcelableArray(Exam.class.getClassLoader());
        exams = Arrays.copyOf(arr, arr.length, Exam[].class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeParcelableArray(exams, 0);
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public Exam[] getExams() {
        return exams;
    }

    /**
     * 考试
     * <p/>
     */
    public static final class Exam implements Parcelable {

        public static final Parcelable.Creator<Exam> CREATOR = new Parcelable.Creator<Exam>() {
            public Exam createFromParcel(Parcel in) {
                return new Exam(in);
            }

            public Exam[] newArray(int size) {
                return new Exam[size];
            }
        };

        private String name;
        private Paper[] papers;

        /**
         * Builds each Paper from the "papers" element at the same index, so the JSON order is
         * kept.
         */
        public Exam(JSON json) {
            name = json.getString("name");
            JSON.Array arr = json.getJSONArray("papers");
            papers = new Paper[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                papers[i] = new Paper(arr.getJSONObject(i));
            }
        }

        public Exam(Parcel in) {
            name = in.readString();
            // The result is copied into a Paper[] for the same reason as the exams array in
            // Organization, because the returned array's runtime type is Parcelable[].
            Parcelable[] arr = in.readParcelableArray(Paper.class.getClassLoader());
            papers = Arrays.copyOf(arr, arr.length, Paper[].class);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeParcelableArray(papers, 0);
        }

        public String name() {
            return name;
        }

        public Paper[] getPapers() {
            return papers;
        }

        /**
         * 试卷
         * <p/>
         */
        public static final class Paper implements Parcelable {

            /**
             * Created with the empty constructor; the static block below gives it a name and the
             * two sample pictures, in that order.
             */
            public static final Paper SAMPLE = new Paper();
            public static final Parcelable.Creator<Paper> CREATOR = new Parcelable.Creator<Paper>() {
                public Paper createFromParcel(Parcel in) {
                    return new Paper(in);
                }

                public Paper[] newArray(int size) {
                    return new Paper[size];
                }
            };

            static {
                // Reading Picture.SAMPLE1 first runs Picture's static initializer, so both sample
                // pictures already have their id and size when they are stored here.
                SAMPLE.name = "物理";
                SAMPLE.pictures = new Picture[2];
                SAMPLE.pictures[0] = Picture.SAMPLE1;
                SAMPLE.pictures[1] = Picture.SAMPLE2;
            }

            private String name;
            private Picture[] pictures;

            public Paper() {

            }

            /**
             * Reads "name" and builds one Picture per element of "pictures", in array order.
             */
            public Paper(JSON json) {
                name = json.getString("name");
                JSON.Array arr = json.getJSONArray("pictures");
                pictures = new Picture[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    pictures[i] = new Picture(arr.getJSONObject(i));
                }
            }

            public Paper(Parcel in) {
                name = in.readString();
                // The result is copied into a Picture[] because readParcelableArray returns a
                // Parcelable[], which cannot be cast directly.
                Parcelable[] arr = in.readParcelableArray(Picture.class.getClassLoader());
                pictures = Arrays.copyOf(arr, arr.length, Picture[].class);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(name);
                dest.writeParcelableArray(pictures, 0);
            }

            public String name() {
                return name;
            }

            public Picture[] getPictures() {
                return pictures;
            }

            /**
             * The id and size fields come from Photograph; the samples below set them directly
             * rather than through a constructor.
             */
            public static class Picture extends Photograph implements Parcelable {

                public static final Picture SAMPLE1 = new Picture();
                public static final Picture SAMPLE2 = new Picture();
                public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>() {
                    public Picture createFromParcel(Parcel in) {
                        return new Picture(in);
                    }

                    public Picture[] newArray(int size) {
                        return new Picture[size];
                    }
                };

                static {
                    SAMPLE1.id = "score_sjedu_cn-sample-310260136_4.1.Jpg";
                    SAMPLE1.w = 2471;
                    SAMPLE1.h = 1696;
                    SAMPLE2.id = "score_sjedu_cn-sample-310260136_4.2.Jpg";
                    SAMPLE2.w = 2473;
                    SAMPLE2.h = 1696;
                }

                public Picture() {
                }

                public Picture(JSON json) {
                    super(json);
                }

                public Picture(Parcel in) {
                    super(in);
                }

                @Override
                public String src(Context ctx, int w, int h) {
                    // Joins the selvavex_url_root string resource, the fixed path, the size and
                    // the id. For example, w 320, h 240 and id "p1" give root +
                    // "/app/organizations/pics/320-240?id=p1".
                    return ctx.getResources().getString(R.string.selvavex_url_root) +
                            "/app/organizations/pics/" + w + "-" + h + "?id=" + id;
                }

                @Override
                public String uploadUrl(Context ctx) {
                    // Unlike src, the upload address is just the paper_picture_url resource and is
                    // the same for every picture.
                    return ctx.getString(R.string.paper_picture_url);
                }

            }

        }
    }
}
