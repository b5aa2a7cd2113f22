/*
 * Turns JSON text from the calls file into the plain Java values a method channel carries, and
 * prints replies and events back as JSON. read parses one value and hands it to plain, which
 * rebuilds objects and arrays recursively, while write serializes whatever a plugin sent.
 */
package com.welvodor.example;

import com.google.gson.GsonBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Dart's values in the calls file as JSON: objects become maps, arrays lists, numbers Integer/Long/Double. */
public final class Json {
    private Json() {
    }

    public static Object read(String text) throws JSONException {
        return plain(new JSONTokener(text).nextValue());
    }

    public static String write(Object value) {
        // Nulls are kept so a map entry with a null value still shows, and HTML escaping is off so
        // characters such as < print as written.
        return new GsonBuilder().serializeNulls().disableHtmlEscaping().create().toJson(value);
    }

    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        // The org.json null marker becomes Java null, so a JSON null reaches a plugin as a missing
        // value; other scalars pass through as parsed.
        return value == JSONObject.NULL ? null : value;
    }
}
