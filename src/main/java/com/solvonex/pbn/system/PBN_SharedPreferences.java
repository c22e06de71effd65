/*
 * Static wrapper around private Android SharedPreferences files, with each group name picking one
 * file. Init must be called first, because every method checks the static context and returns a
 * neutral value without it: false, an empty string, null, 0, or nothing.
 */
package com.solvonex.pbn.system;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class PBN_SharedPreferences {

	/**
	 * Shared by all static methods; null until Init runs.
	 */
	private static Context mContext = null;
	
	public static void Init(Context context)
	{
		mContext = context;
	}
	
	public static boolean savePreference(String preferenceGroup, String key, String value)
	{
		if (mContext == null)	return false;
		SharedPreferences pref = mContext.getSharedPreferences(preferenceGroup, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		// commit writes synchronously and returns whether the write succeeded, which becomes the
		// result.
		return editor.commit();
	}
	
	public static String getPreference(String preferenceGroup, String key)
	{
		// Without a context this returns an empty string, but a missing key returns null, so
		// callers must handle both.
		if (mContext == null)	return "";
		SharedPreferences pref = mContext.getSharedPreferences(preferenceGroup, Context.MODE_PRIVATE);
		return pref.getString(key, null);
	}
	
	public static void removePreference(String preferenceGroup,String key)
	{
		if (mContext == null)	return;
		SharedPreferences pref = mContext.getSharedPreferences(preferenceGroup, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(key);
		editor.commit();
	}
	
	public static Map<String,?> getPreferenceAll(String preferenceGroup)
	{
		if (mContext == null)	return null;
		SharedPreferences pref = mContext.getSharedPreferences(preferenceGroup, Context.MODE_PRIVATE);
		// Returns the whole key to value map of the group, with values of any stored type.
		return pref.getAll();
		
	}
		
	public static int getPreferencesCount(String preferenceGroup)
	{
		if (mContext == null)	return 0;
		SharedPreferences pref = mContext.getSharedPreferences(preferenceGroup, Context.MODE_PRIVATE);
		Map<String,?> all = pref.getAll();
		// Guards against a null map, so the count falls back to 0.
		if (all == null) return 0;
		return all.size();
	}
	
	public static void clearPreference(String preferenceGroup)
	{
		if (mContext == null)	return;
		SharedPreferences pref = mContext.getSharedPreferences(preferenceGroup, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		// Removes every key in the group and writes synchronously; the commit result is discarded.
		editor.commit();
	}
	
	

}
