/*
 * Wraps one private SharedPreferences file, named by the SETTINGS string resource, in overloaded
 * Get and Set pairs for String, boolean, int and float values. Each Get returns the stored value
 * when the key exists; otherwise it writes the supplied default and returns it, so the first
 * default used for a key becomes its stored value. All writes go through the one editor made in
 * the constructor and are committed at once.
 */
package com.talrofen.saler.adapters;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrofen.saler.R;

public class Settings
{
    Context context;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    public Settings(Context context)
    {
        // Keeping the application context means this object does not hold on to the caller's
        // activity or service.
        this.context = context.getApplicationContext();

        this.sp = context.getSharedPreferences(context.getString(R.string.SETTINGS),Context.MODE_PRIVATE);
        this.editor = sp.edit();
    }
    public String Get(String key, String DefaultValue)
    {
        // A missing key is written with the default, so a later call with a different default
        // still returns the first one; e.g. Get("k", 5) then Get("k", 9) both give 5.
        if(this.sp.contains(key))
        {
            DefaultValue = this.sp.getString(key, DefaultValue);
        }
        else
        {
            this.editor.putString(key, DefaultValue);
            this.editor.commit();
        }
        return DefaultValue;
    }
    public void Set(String key, String Value)
    {
        this.editor.putString(key, Value);
        this.editor.commit();
    }
    public boolean Get(String key, boolean DefaultValue)
    {
        // A key stored under another type makes the typed SharedPreferences getter throw
        // ClassCastException.
        if(this.sp.contains(key))
        {
            DefaultValue = this.sp.getBoolean(key, DefaultValue);
        }
        else
        {
            this.editor.putBoolean(key, DefaultValue);
            this.editor.commit();
        }
        return DefaultValue;
    }
    public void Set(String key, boolean Value)
    {
        this.editor.putBoolean(key, Value);
        this.editor.commit();
    }
    public int Get(String key, int DefaultValue)
    {
        if(this.sp.contains(key))
        {
            DefaultValue = this.sp.getInt(key, DefaultValue);
        }
        else
        {
            this.editor.putInt(key, DefaultValue);
            this.editor.commit();
        }
        return DefaultValue;
    }
    public void Set(String key, int Value)
    {
        this.editor.putInt(key, Value);
        this.editor.commit();
    }
    public float Get(String key, float DefaultValue)
    {
        if(this.sp.contains(key))
        {
            DefaultValue = this.sp.getFloat(key, DefaultValue);
        }
        else
        {
            this.editor.putFloat(key, DefaultValue);
            this.editor.commit();
        }
        return DefaultValue;
    }
    public void Set(String key, float Value)
    {
        this.editor.putFloat(key, Value);
        this.editor.commit();
    }
}
