/*
 * Wraps one private SharedPreferences file, named by prefName, with typed getters and setters
 * keyed by string. Each call fetches the file from AppContext's Application; when none is set,
 * getters return the given default and setters do nothing, so values written before
 * AppContext.setApplication are lost. Setters commit synchronously, so the write has finished when
 * they return. dumpAll logs every stored entry with its type.
 */
package kr.co.sysavan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public class SharedPrefs {
  /**
   * All keys share this one file; changing the name leaves values already stored under the old
   * name unread.
   */
  private static String prefName = "SSPreferrence";

  public static String getString(String key, String defaultValue)
  {
    if (AppContext.getApplication() == null) {
      return defaultValue;
    }
    SharedPreferences sharedPreferences = AppContext.getApplication().getSharedPreferences(prefName, Context.MODE_PRIVATE);
    if (sharedPreferences == null) {
      return defaultValue;
    }
    // Reading a key stored as another type makes SharedPreferences throw ClassCastException, so
    // each key must keep one type.
    return sharedPreferences.getString(key, defaultValue);
  }

  public static void putString(String key, String value)
  {
    if (AppContext.getApplication() == null) {
      return;
    }
    SharedPreferences sharedPreferences = AppContext.getApplication().getSharedPreferences(prefName, Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, value);
        // commit blocks until the write finishes; its success flag is not checked here.
        editor.commit();
      }
    }
  }

  public static Boolean getBoolean(String key, Boolean defaultValue)
  {
    if (AppContext.getApplication() == null) {
      return defaultValue;
    }
    SharedPreferences sharedPreferences = AppContext.getApplication().getSharedPreferences(prefName, Context.MODE_PRIVATE);
    if (sharedPreferences == null) {
      return defaultValue;
    }
    // The Boolean default is unboxed here, so it must be non-null once the Application is set.
    return sharedPreferences.getBoolean(key, defaultValue);
  }

  public static void putBoolean(String key, Boolean value)
  {
    if (AppContext.getApplication() == null) {
      return;
    }
    SharedPreferences sharedPreferences = AppContext.getApplication().getSharedPreferences(prefName, Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        // value is unboxed, so it must be non-null.
        editor.putBoolean(key, value);
        editor.commit();
      }
    }
  }

  public static int getInt(String key, int defaultValue)
  {
    if (AppContext.getApplication() == null) {
      return defaultValue;
    }
    SharedPreferences sharedPreferences = AppContext.getApplication().getSharedPreferences(prefName, Context.MODE_PRIVATE);
    if (sharedPreferences == null) {
      return defaultValue;
    }
    // Returns the default when the key is absent.
    return sharedPreferences.getInt(key, defaultValue);
  }

  public static void putInt(String key, int value)
  {
    if (AppContext.getApplication() == null) {
      return;
    }
    SharedPreferences sharedPreferences = AppContext.getApplication().getSharedPreferences(prefName, Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putInt(key, value);
        editor.commit();
      }
    }
  }

  public static float getFloat(String key, Float defaultValue)
  {
    if (AppContext.getApplication() == null) {
      // The Float default is unboxed to float on return, so a null default throws even when no
      // Application is set.
      return defaultValue;
    }
    SharedPreferences sharedPreferences = AppContext.getApplication().getSharedPreferences(prefName, Context.MODE_PRIVATE);
    if (sharedPreferences == null) {
      return defaultValue;
    }
    return sharedPreferences.getFloat(key, defaultValue);
  }

  public static void putFloat(String key, Float value)
  {
    if (AppContext.getApplication() == null) {
      return;
    }
    SharedPreferences sharedPreferences = AppContext.getApplication().getSharedPreferences(prefName, Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        // value is unboxed, so it must be non-null.
        editor.putFloat(key, value);
        editor.commit();
      }
    }
  }

  public static void dumpAll()
  {
    // No null check is made here, unlike the other methods, so AppContext.setApplication must have
    // run.
    SharedPreferences sp = AppContext.getApplication().getSharedPreferences(prefName, Context.MODE_PRIVATE);
    StringBuilder sbBuilder = new StringBuilder();
    sbBuilder.append("Dumping shared preferences...\n");
    for (Map.Entry<String, ?> entry : sp.getAll().entrySet())
    {
      Object obj = entry.getValue();
      if (obj == null) {
        sbBuilder.append(String.format("(%s)=(null)%n", entry.getKey()));
      }
      else {
        // Each line shows key, value and value type; for example key level holding Integer 3 gives
        // "(level)=(3)(Integer)".
        sbBuilder.append(String.format("(%s)=(%s)(%s)%n", entry.getKey(), String.valueOf(obj), obj.getClass().getSimpleName()));
      }
    }
    sbBuilder.append("Dump complete\n");

    // The whole dump goes out as a single debug-level message under one tag.
    Log.d("SSPreference", sbBuilder.toString());
  }
}
