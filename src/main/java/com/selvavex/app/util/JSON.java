/*
 * Wraps org.json objects and arrays so that a missing or mistyped value returns a default instead
 * of throwing JSONException. The defaults are 0, false, an empty string, the current time, or an
 * empty JSON or Array. Nested values come back wrapped, so chained lookups on absent keys stay on
 * empty wrappers rather than null.
 */
package com.selvavex.app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON {
    private JSONObject json;

    public JSON(){
        json=new JSONObject();
    }

    public JSON(JSONObject json){
        this.json=json;
    }

    public JSON(String value){
        try {
            this.json=new JSONObject(value);

        } catch (JSONException e) {
            // Text that is not a JSON object leaves an empty object, so every later read returns
            // its default.
            json = new JSONObject();
            e.printStackTrace();
        }
    }

    public boolean has(String name){
        return json.has(name);
    }

    public int getInt(String name){

        // A value present but not readable as an int also ends at 0, so callers cannot tell it
        // from a stored 0.
        if(!json.has(name))return 0;

        int i=0;
        try {
            i=json.getInt(name);
        } catch (JSONException e) {
        }
        return i;
    }

    public boolean getBoolean(String name){

        if(!json.has(name))return false;
        boolean i=false;

        try {
            i=json.getBoolean(name);
        } catch (JSONException e) {
        }
        return i;
    }

    public String getString(String name){
        if(!json.has(name))return "";
        String s="";
        try {
            s=json.getString(name);
        } catch (JSONException e) {
        }
        return s;
    }

    public Date getDate(String name) {

        if(!json.has(name))return Calendar.getInstance().getTime();

        try {
            // The Z pattern expects a numeric offset such as +0100 after the seconds, and
            // Locale.UK keeps parsing independent of the device locale. A missing key or text in
            // any other shape returns the current time, which callers cannot tell from a parsed
            // value.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);
            return sdf.parse(json.getString(name));
        } catch (JSONException e) {
            e.printStackTrace();
            return Calendar.getInstance().getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Calendar.getInstance().getTime();
    }

    public JSON getJSON(String name){
        return getJSONObject(name);
    }

    public JSON getJSONObject(String name){

        if(!json.has(name))
            return new JSON();


        try {
            return new JSON(json.getJSONObject(name));
        } catch (JSONException e) {
            return new JSON();
        }

    }

    public Array getJSONArray(String name){

        if(!json.has(name))
            return new Array();

        try {
            return new Array(json.getJSONArray(name));
        } catch (JSONException e) {
            return new Array();
        }

    }

    public static class Array{
        private JSONArray arr;

        public Array(){
            arr = new JSONArray();
        }

        public Array(JSONArray arr){
            this.arr = arr;
        }

        public Array(String str){

            try {
                arr = new JSONArray(str);
            } catch (JSONException e) {
                arr = new JSONArray();
                e.printStackTrace();
            }

        }

        public JSON getJSON(int i){
            return getJSONObject(i);
        }

        public JSON getJSONObject(int i){

            // An index equal to length passes this check, but getJSONObject then throws
            // JSONException, which also yields an empty JSON; negative indexes end the same way.
            if(arr.length()<i)
                return new JSON();


            try {
                return new JSON(arr.getJSONObject(i));
            } catch (JSONException e) {
                return new JSON();
            }

        }

        public int length(){
            return arr.length();
        }
    }

}
