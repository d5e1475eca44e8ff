/*
 * Wraps a Gson JsonObject with typed, failure-tolerant reads and simple writes, and subclasses use
 * it as their backing store. Each getter looks up the key and converts it. A missing key, a JSON
 * null or an unconvertible value becomes a default ("", 0 or false) instead of an exception. Java
 * serialization stores only the JSON text and parses it back on read.
 */
package io.obnovex.entity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class TPEntity implements Serializable {

    protected JsonObject mJsonObject;

    public TPEntity(JsonObject jsonObject) {
        mJsonObject = jsonObject;
    }

    public JsonObject getJsonObject() {
        return mJsonObject;
    }

    /**
     * A missing key leaves element null, so getAsString throws inside the try and "" comes back;
     * the numeric and boolean getters below behave the same way.
     */
    public String getProperty(String key) {
        JsonElement element = mJsonObject.get(key);
        try {
            return element.getAsString();
        } catch (Exception ignore) {
            return "";
        }
    }

    public double getDouble(String key) {
        JsonElement element = mJsonObject.get(key);
        try {
            return element.getAsDouble();
        } catch (Exception ignore) {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        JsonElement element = mJsonObject.get(key);
        try {
            return element.getAsBoolean();
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * A numeric 3.7 truncates to 3, while a string such as "abc" fails to parse and gives 0, so a
     * 0 result cannot tell an absent key from a real zero.
     */
    public int getInt(String key) {
        JsonElement element = mJsonObject.get(key);
        try {
            return element.getAsInt();
        } catch (Exception ignore) {
            return 0;
        }
    }

    public long getLong(String key) {
        JsonElement element = mJsonObject.get(key);
        try {
            return element.getAsLong();
        } catch (Exception ignore) {
            return 0;
        }
    }

    /**
     * A null value removes the key rather than storing a JSON null, so has(key) is false
     * afterwards.
     */
    public void setProperty(String key, String value) {
        if (value == null) {
            mJsonObject.remove(key);
        } else {
            mJsonObject.addProperty(key, value);
        }
    }

    public void setProperty(String key, int value) {
        mJsonObject.addProperty(key, value);
    }

    public void setProperty(String key, double value) {
        mJsonObject.addProperty(key, value);
    }

    public JsonElement get(String key) {
        return mJsonObject.get(key);
    }

    /**
     * When the value is not an object the cast fails and a fresh empty object is returned. That
     * object is not put back into mJsonObject, so edits to it are not kept.
     */
    public JsonObject getAsJsonObject(String key) {
        try {
            return mJsonObject.getAsJsonObject(key);
        } catch (Exception ignore) {
            return new JsonObject();
        }
    }

    public JsonArray getAsJsonArray(String key) {
        try {
            return mJsonObject.getAsJsonArray(key);
        } catch (Exception ignore) {
            return new JsonArray();
        }
    }

    public boolean has(String key) {
        return mJsonObject.has(key);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(mJsonObject.toString());
    }

    /**
     * Rebuilds mJsonObject from the text written by writeObject; this method does not touch any
     * fields declared by subclasses.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        String jsonString = (String) ois.readObject();
        mJsonObject = new Gson().fromJson(jsonString, JsonObject.class);
    }

    @Override
    public String toString() {
        return mJsonObject.toString();
    }
}
