/*
 * Wraps one named private SharedPreferences file. Reads go straight to it, while each put, remove
 * and clear goes to a single editor made in the constructor and reaches storage only on commit or
 * apply. Writes return this, so they can be chained and ended with one commit or apply.
 */
package com.zentania.newsflash.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Map;

public class PersistentData {
	
	private SharedPreferences prefs;
	/**
	 * A single editor serves the object's whole life, so edits from all callers collect here until
	 * written.
	 */
	private SharedPreferences.Editor editor;
	
	/**
	 * The editor is deliberately left open here and written later through commit or apply.
	 */
	@SuppressLint("CommitPrefEdits")
	public PersistentData(String name, Context context) {		
		this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		this.editor = prefs.edit();
	}
	
	public Map<String, ?> getAll() {
		return prefs.getAll();
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}
	
	public int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}
	
	public long getLong(String key, long defaultValue) {
		return prefs.getLong(key, defaultValue);
	}
	
	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}
	
	public boolean contains(String key) {
		return prefs.contains(key);
	}
	
	public PersistentData put(String key, boolean value) {
		editor.putBoolean(key, value);
		return this;
	}
	
	public PersistentData put(String key, int value) {
		editor.putInt(key, value);
		return this;
	}
	
	public PersistentData put(String key, long value) {
		editor.putLong(key, value);
		return this;
	}
	
	public PersistentData put(String key, String value) {
		editor.putString(key, value);
		return this;
	}	
	
	public PersistentData remove(String key) {
		editor.remove(key);
		return this;
	}
	
	public PersistentData clear() {
		editor.clear();
		return this;
	}
	
	/**
	 * Writes synchronously and returns whether the write succeeded.
	 */
	public boolean commit() {
		return editor.commit();
	}
	
	public void apply() {
		// apply writes asynchronously and exists from API 9; older versions fall back to a
		// blocking commit whose result is dropped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		} else {
			editor.commit();
		}
	}
}
