/*
 * Holds one scheduled class read from a JSON object. initWithJsonObject reads each key in its own
 * try block, so a missing or wrongly typed key leaves only that field at its default, an empty
 * string or 0, while the rest still load.
 */
package com.calverel.datamodels;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassData {
    public String className = "";
    public String date = "";
    public String time = "";
    public String teacherName = "";
    public String length = "";
    public int id = 0;

    /**
     * Keys read are "Name", "dat", "tim", "teacher", "length" and "id"; the object is filled in
     * place, so a reused instance keeps old values for keys absent from the new object.
     */
    public void initWithJsonObject(JSONObject jsonObject) {
        try {
            className = jsonObject.getString("Name");
        } catch (JSONException e) {
        }
        try {
            date = jsonObject.getString("dat");
        } catch (JSONException e) {
        }
        try {
            time = jsonObject.getString("tim");
        } catch (JSONException e) {
        }
        try {
            teacherName = jsonObject.getString("teacher");
        } catch (JSONException e) {
        }
        try {
            length = jsonObject.getString("length");
        } catch (JSONException e) {
        }
        try {
            id = jsonObject.getInt("id");
        } catch (JSONException e) {
        }
    }
}
