/*
 * Models a mistake record: its id, pictures, code date and index strings, status and related
 * questions. A record is built from JSON or from a Parcel, or is the fixed sample instance. The
 * nested Picture reuses Photograph's JSON and Parcel handling, supplies the two sample pictures
 * that the sample mistake uses, and takes its upload URL from a string resource.
 */
package com.selvavex.app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.selvavex.app.R;
import com.selvavex.app.util.JSON;
import com.selvavex.app.util.Photograph;

import java.util.Arrays;

public class Mistake implements Parcelable {
	private String id;
	private Picture[] pictures;
	/**
	 * Defaults kept by the no-argument constructor; the JSON and Parcel constructors overwrite all
	 * three.
	 */
	private String codeDate = "131010";
	private String codeIndex = "002";
	private String status = "wait";
	private Question[] questions;

	/**
	 * Fixed sample with no questions and the two sample pictures; its id stays null.
	 */
	public static final Mistake SampleMistake = new Mistake();
	static {
		SampleMistake.codeDate = "131204";
		SampleMistake.codeIndex = "021";
		SampleMistake.status = "done";
		SampleMistake.questions = new Question[0];
		// Reading these fields initialises the nested Picture class, whose static block fills them
		// before they are stored here.
		SampleMistake.pictures = new Picture[] { Picture.SamplePicture1,
				Picture.SamplePicture2 };
	}

	public Mistake() {

	}

	/**
	 * Reads the id, the pictures, the three code and status strings and the questions in the order
	 * writeToParcel writes them.
	 */
	public Mistake(Parcel p) {
		this.id = p.readString();
		Parcelable[] parcels = p.readParcelableArray(Picture.class
				.getClassLoader());
		this.pictures = Arrays.copyOf(parcels, parcels.length, Picture[].class);

		this.codeDate = p.readString();
		this.codeIndex = p.readString();
		this.status = p.readString();
		parcels = p.readParcelableArray(Question.class.getClassLoader());
		this.questions = Arrays.copyOf(parcels, parcels.length,
				Question[].class);
	}

	/**
	 * Each key is read in turn; pictures and questions become arrays the same length as their JSON
	 * arrays.
	 */
	public Mistake(JSON mistake) {
		this.id = mistake.getString("_id");
		JSON.Array pictures = mistake.getJSONArray("pictures");
		this.pictures = new Picture[pictures.length()];
		for (int i = 0; i < pictures.length(); i++) {
			this.pictures[i] = new Picture(pictures.getJSONObject(i));
		}

		this.codeDate = mistake.getString("code_date");
		this.codeIndex = mistake.getString("code_index");
		this.status = mistake.getString("status");

		JSON.Array questions = mistake.getJSONArray("questions");
		this.questions = new Question[questions.length()];
		for (int i = 0; i < questions.length(); i++) {
			this.questions[i] = new Question(questions.getJSONObject(i));
		}
	}

	public Mistake(String mistake) {
		this(new JSON(mistake));
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.id);
		out.writeParcelableArray(this.pictures, 0);
		out.writeString(this.codeDate);
		out.writeString(this.codeIndex);
		out.writeString(this.status);
		out.writeParcelableArray(this.questions, 0);
	}

	public String id() {
		return this.id;
	}

	public Picture[] getPictures() {
		return pictures;
	}

	public String getCodeDate() {
		return codeDate;
	}

	public String getCodeIndex() {
		return codeIndex;
	}

	public String getStatus() {
		return status;
	}

	public Question[] getQuestions() {
		return questions;
	}

	/**
	 * Returns the mistakes listed by the first question only; with null or no questions, an empty
	 * array comes back instead of null.
	 */
	public Mistake[] getMistakes() {
		if (questions != null && questions.length != 0) {
			return questions[0].getMistakes();
		} else {
			return new Mistake[0];
		}
	}

	/**
	 * Counts the same array that getMistakes returns: zero with no questions, otherwise the first
	 * question's mistake count.
	 */
	public int getNum() {
		if (questions != null && questions.length != 0) {
			return questions[0].getMistakes().length;
		} else {
			return 0;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Mistake> CREATOR = new Creator<Mistake>() {
		public Mistake createFromParcel(Parcel in) {
			return new Mistake(in);
		}

		public Mistake[] newArray(int size) {
			return new Mistake[size];
		}
	};

	public static class Picture extends Photograph implements Parcelable {
		public Picture() {

		}

		public Picture(JSON p) {
			super(p);
		}

		public Picture(Parcel p) {
			super(p);
		}

		/**
		 * The samples set the inherited id, sort and src fields along with w and h directly.
		 */
		public static final Picture SamplePicture1, SamplePicture2;
		static {
			SamplePicture1 = new Picture();
			SamplePicture1.id = "529ebf284182972cfd00003a";
			SamplePicture1.w = 697;
			SamplePicture1.h = 505;
			SamplePicture1.sort = 1;
			SamplePicture1.src = "mistakes/529ebf27418297379b000048/1.jpeg";
			SamplePicture2 = new Picture();
			SamplePicture2.id = "529ebf29418297c337000044";
			SamplePicture2.w = 622;
			SamplePicture2.h = 92;
			SamplePicture2.sort = 2;
			SamplePicture2.src = "mistakes/529ebf27418297379b000048/2.jpeg";
		}

		@Override
		public String uploadUrl(Context context) {
			// Uploads go to the URL in the mistake_picture_url string resource.
			return context.getString(R.string.mistake_picture_url);
		}

		public static final Creator<Picture> CREATOR = new Creator<Picture>() {
			public Picture createFromParcel(Parcel in) {
				return new Picture(in);
			}

			public Picture[] newArray(int size) {
				return new Picture[size];
			}
		};
	}
}
