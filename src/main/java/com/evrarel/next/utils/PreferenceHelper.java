/*
 * Wraps one named SharedPreferences file for reading and writing int, string and boolean values.
 * All writes go through a single editor created once and are committed synchronously after each
 * put.
 */
package com.evrarel.next.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
	private Context context;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	public PreferenceHelper(Context context) {
		this.context = context;
		this.preferences = this.context.getSharedPreferences("preference_file", Context.MODE_APPEND);
		this.editor = this.preferences.edit();
	}
	public int readInt(String key,int defaultValue){
		return this.preferences.getInt(key, defaultValue);
	}
	
	
	public void saveBoolean(String key,Boolean value){
		this.editor.putBoolean(key, value);
		this.editor.commit();
	}
	
	/**
	 * A null key is ignored and nothing is written.
	 */
	public void saveString(String key,String value){
		if(key != null){
			this.editor.putString(key, value);
			this.editor.commit();
		}
	}
	public String readString(String key,String defaultValue){
		return this.preferences.getString(key, defaultValue);
	}
	
	/**
	 * A null defaultValue throws NullPointerException when it is unboxed.
	 */
	public boolean readBoolean(String key,Boolean defaultValue){
		return this.preferences.getBoolean(key, defaultValue);
	}
}
