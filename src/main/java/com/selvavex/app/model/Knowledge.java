/*
 * Models a knowledge entry decoded from server JSON, holding its chapter, title, description,
 * questions and mistakes, and carries it across Parcels. The static load replays a list cached in
 * private SharedPreferences, then fetches the list from the server and parses it again only when
 * it differs from the cache, so the callback can run twice. Each fetched response is stored as the
 * new cache. Network failures show an alert, and nothing reaches the callback.
 */
package com.selvavex.app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.devspark.appmsg.AppMsg;
import com.selvavex.app.R;
import com.selvavex.app.util.JSON;
import com.selvavex.app.util.SlidingActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Arrays;

public class Knowledge implements Parcelable {
  public static final String TAG = "MODEL_KNOWLEDGE";

  private String id;
  private String chapter;
  private String title;
  private String desc;
  private Question[] questions;
  private Mistake[] mistakes;
  /**
   * True when the entry's JSON holds at least one question; it is set before the other fields,
   * from the same questions array.
   */
  private boolean isNew;

  public Knowledge(String json) {
    this(new JSON(json));
  }

  public Knowledge(JSON knowledge) {
    this.isNew = knowledge.getJSONArray("questions").length() > 0;
    this.id = knowledge.getString("_id");
    this.chapter = knowledge.getString("chapter");
    this.title = knowledge.getString("title");
    this.desc = knowledge.getString("desc");

    JSON.Array questions = knowledge.getJSONArray("questions");
    this.questions = new Question[questions.length()];
    for (int i = 0; i < questions.length(); i++) {
      this.questions[i] = new Question(questions.getJSONObject(i));
    }

    JSON.Array mistakes = knowledge.getJSONArray("mistakes");
    this.mistakes = new Mistake[mistakes.length()];
    for (int i = 0; i < mistakes.length(); i++) {
      this.mistakes[i] = new Mistake(mistakes.getJSONObject(i));
    }
  }

  /**
   * The read order (both arrays first, then the four strings, then isNew as an int) must match
   * writeToParcel exactly.
   */
  public Knowledge(Parcel in) {
    Parcelable[] parcels = in.readParcelableArray(Question.class
        .getClassLoader());
    this.questions = Arrays.copyOf(parcels, parcels.length, Question[].class);

    parcels = in.readParcelableArray(Mistake.class.getClassLoader());
    this.mistakes = Arrays.copyOf(parcels, parcels.length, Mistake[].class);

    this.id = in.readString();
    this.chapter = in.readString();
    this.title = in.readString();
    this.desc = in.readString();

    // The boolean travels as an int: 1 means true and any other value means false.
    this.isNew = in.readInt() == 1;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeParcelableArray(this.questions, 0);
    out.writeParcelableArray(this.mistakes, 0);
    out.writeString(this.id);
    out.writeString(this.chapter);
    out.writeString(this.title);
    out.writeString(this.desc);
    out.writeInt(this.isNew ? 1 : 0);
  }

  public static interface LoadCallback {
    public void success(Knowledge[] knowledge);
  }

  /**
   * Parses a JSON array string into Knowledge objects and passes them to the callback in one call;
   * ctx is not used.
   */
  public static void load(SlidingActivity ctx, String res,
      final LoadCallback callback) {
    JSON.Array arr = new JSON.Array(res);
    Knowledge[] knowledges = new Knowledge[arr.length()];
    for (int i = 0; i < arr.length(); i++) {
      knowledges[i] = new Knowledge(arr.getJSON(i));
    }
    callback.success(knowledges);
  }

  public static void load(final SlidingActivity ctx,
      final LoadCallback callback) {
    // All entries share one private preferences file and one key, both named TAG.
    final SharedPreferences sp = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    final String spRes = sp.getString(TAG, null);

    if (spRes != null) {
      load(ctx, spRes, callback);
    }

    String url = ctx.getString(R.string.knowledge_url) + ".json";
    ctx.getSession().get(url, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, String res) {
        // On the first run spRes is null, so equals returns false and the response is parsed.
        if (!res.equals(spRes)) {
          load(ctx, res, callback);
        }
        // The cache is rewritten even when the response matched it.
        sp.edit().putString(TAG, res).commit();
      }

      @Override
      public void onFailure(Throwable error, String content) {
        error.printStackTrace();
        AppMsg.makeText(ctx, R.string.knowledge_load_failed_network,
            AppMsg.STYLE_ALERT).show();
      }
    });
  }

  public String id() {
    return this.id;
  }

  public String getChapter() {
    return chapter;
  }

  public String getTitle() {
    return title;
  }

  public String getDesc() {
    return desc;
  }

  public Question[] getQuestions() {
    return questions;
  }

  public Mistake[] getMistakes() {
    return mistakes;
  }

  public boolean isNew() {
    return isNew;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<Knowledge> CREATOR = new Creator<Knowledge>() {
    public Knowledge createFromParcel(Parcel in) {
      return new Knowledge(in);
    }

    public Knowledge[] newArray(int size) {
      return new Knowledge[size];
    }
  };
}
