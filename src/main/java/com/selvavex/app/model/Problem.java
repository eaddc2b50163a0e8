/*
 * Holds a mistake record: its picture sources, date and index codes, status and a count. It is
 * built either from explicit values or from a JSON object, given as text or already parsed. Only
 * the JSON path keeps the source object, and toString then returns it as text. Unlike the other
 * models, it is not Parcelable.
 */
package com.selvavex.app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 错题
 * <p/>
 */
public class Problem {

    private String[] pictures;
    private String codeDate;
    private String codeIndex;
    private String status;
    private int num;
    private JSONObject json;

    public Problem(String[] pics, String date, String idx, String stat, int n) throws JSONException {
        pictures = pics;
        codeDate = date;
        codeIndex = idx;
        status = stat;
        num = n;
    }

    public Problem(String s) throws JSONException {
        this(new JSONObject(s));
    }

    public Problem(JSONObject json) throws JSONException {
        this.json = json;
        // Each element of "pictures" is an object, and only its "src" string is kept, in array
        // order.
        JSONArray arr = json.getJSONArray("pictures");
        pictures = new String[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            pictures[i] = arr.getJSONObject(i).getString("src");
        }
        codeDate = json.getString("code_date");
        codeIndex = json.getString("code_index");
        status = json.getString("status");
        arr = json.getJSONArray("questions");
        // num is taken from the first question's "m_count" value. An empty "questions" array
        // leaves num at its default of 0.
        if (arr.length() > 0) {
            num = arr.getJSONObject(0).getInt("m_count");
        }
    }

    public String[] getPictures() {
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

    public int getNum() {
        return num;
    }

    @Override
    public String toString() {
        // Returns the parsed JSON text when the instance was built from JSON; otherwise it returns
        // the default Object text.
        return null == json ? super.toString() : json.toString();
    }
}
