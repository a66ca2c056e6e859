package com.dalviria.redant.rautils.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class RAUtil {

    /**
     * True when every permission is granted; before Android 6 (API 23) they are granted at install.
     */
    public static boolean checkPermissions_23(Context context, String[] permissions)
    {
        if (Build.VERSION.SDK_INT < 23)
            return true;
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * JSON can't tell an int from a whole double, so each value is kept as {"Type": value};
     * a nested Bundle becomes {"JSONObject": {...}}. Null values are left out, and Json2Bundle
     * leaves out types other than these.
     */
    public static JSONObject Bundle2Json(Bundle bundle) throws JSONException
    {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null)
                continue;
            if (value instanceof Bundle)
                value = Bundle2Json((Bundle) value);
            json.put(key, new JSONObject().put(value.getClass().getSimpleName(), value));
        }
        return json;
    }

    public static Bundle Json2Bundle(JSONObject json) throws JSONException
    {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject typed = json.getJSONObject(key);
            String type = typed.keys().next();
            switch (type) {
                case "String": bundle.putString(key, typed.getString(type)); break;
                case "Integer": bundle.putInt(key, typed.getInt(type)); break;
                case "Long": bundle.putLong(key, typed.getLong(type)); break;
                case "Double": bundle.putDouble(key, typed.getDouble(type)); break;
                case "Boolean": bundle.putBoolean(key, typed.getBoolean(type)); break;
                case "JSONObject": bundle.putBundle(key, Json2Bundle(typed.getJSONObject(type))); break;
            }
        }
        return bundle;
    }
}
