/*
 * Keeps a lazily created, process-wide cache backed by the Android SharedPreferences file
 * ICDMCACHE. Lists and maps are stored as JSON strings, while floats, ints and strings use the
 * native preference types. The first call to shared() needs ICConfigManager to already hold a
 * context. Getters return empty or zero defaults when the store is missing or the JSON does not
 * parse, and setters do nothing without an editor. Each setter commits synchronously before
 * returning, and deInit drops the instance so that the next shared() builds a new one.
 */
package cn.galvilio.icdevicemanager.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICCacheManager {
    /**
     * A shared monitor used only to guard creation of the instance.
     */
    private static final Integer lock = 1;
    private static ICCacheManager instance;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private void init() {
        Context context = ICConfigManager.shared().getContext();
        // The editor is created once here and reused by every setter until deInit.
        sharedPreferences = context.getSharedPreferences("ICDMCACHE", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
        }
    }

    /**
     * Creation happens under the lock, so concurrent first calls build only one manager. The
     * instance is assigned only after init() has run.
     */
    public static ICCacheManager shared() {
        synchronized (lock) {
            if (instance == null) {
                ICCacheManager manager = new ICCacheManager();
                manager.init();
                instance = manager;
            }
        }
        return instance;
    }

    /**
     * Flushes pending edits asynchronously and then detaches everything. A caller still holding
     * this object afterwards gets the getters' defaults and no-op setters. Calling deInit a second
     * time on the same object throws, because the editor is by then null.
     */
    public void deInit() {
        editor.apply();
        editor = null;
        sharedPreferences = null;
        instance = null;
    }

    public List<Object> getArrayValue(String key) {
        if (sharedPreferences == null) {
            return new ArrayList<>();
        }
        // A missing key reads as "[]" and so yields an empty list. Malformed stored JSON is logged
        // and also yields an empty list.
        String jsString = sharedPreferences.getString(key, "[]");
        try {
            return ICCommon.json2list(new JSONArray(jsString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public Map<String, Object> getDictValue(String key) {
        if (sharedPreferences == null) {
            return new HashMap<>();
        }
        // A missing key reads as "{}". A parse failure is logged, and an empty map is returned.
        String jsString = sharedPreferences.getString(key, "{}");
        try {
            return ICCommon.json2map(new JSONObject(jsString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HashMap<>();
    }

    public float getFloatValue(String key) {
        if (sharedPreferences == null) {
            return 0;
        }
        return sharedPreferences.getFloat(key, 0);
    }

    public Integer getIntValue(String key) {
        if (sharedPreferences == null) {
            return 0;
        }
        return sharedPreferences.getInt(key, 0);
    }

    public String getStringValue(String key) {
        if (sharedPreferences == null) {
            return "";
        }
        return sharedPreferences.getString(key, "");
    }

    public void setArrayValue(String key, List<Object> value) {
        if (editor == null) {
            return;
        }
        // The list is serialised as a whole. The stored string replaces any previous array under
        // the same key.
        JSONArray jsArray = new JSONArray(value);
        editor.putString(key, jsArray.toString());
        // commit writes to disk synchronously on the calling thread.
        editor.commit();
    }

    public void setDictValue(String key, Map<String, Object> value) {
        if (editor == null) {
            return;
        }
        JSONObject jsObject = new JSONObject(value);
        editor.putString(key, jsObject.toString());
        editor.commit();
    }

    public void setFloatValue(String key, float value) {
        if (editor == null) {
            return;
        }
        editor.putFloat(key, value);
        editor.commit();
    }

    public void setIntValue(String key, Integer value) {
        if (editor == null) {
            return;
        }
        // The Integer is unboxed for putInt, so passing null throws NullPointerException.
        editor.putInt(key, value);
        editor.commit();
    }

    public void setStringValue(String key, String value) {
        if (editor == null) {
            return;
        }
        editor.putString(key, value);
        editor.commit();
    }
}
