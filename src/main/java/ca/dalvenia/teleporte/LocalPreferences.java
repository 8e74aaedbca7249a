/*
 * Reads and writes single values in the app-private preferences file "TeleporteConfigurations".
 * Each method opens that file again through the stored context, so every caller works on the same
 * store.
 */
package ca.dalvenia.teleporte;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class for persisting the local preferences
 */
public class LocalPreferences {
	public final Context context;

	public LocalPreferences(Context context) {
		this.context = context;
	}

	/**
	 * The caller must call apply or commit on the returned editor, or its changes are lost.
	 */
	public SharedPreferences.Editor getEditor() {
		SharedPreferences pref = this.context.getSharedPreferences("TeleporteConfigurations",
				Context.MODE_PRIVATE);
		return pref.edit();
	}

	/**
	 * value must not be null, because it is unboxed for putBoolean. apply updates memory at once
	 * and writes to disk later.
	 */
	public void setBoolean(String key, Boolean value) {
		SharedPreferences pref = this.context.getSharedPreferences("TeleporteConfigurations",
				Context.MODE_PRIVATE);

		SharedPreferences.Editor localEditor = pref.edit();
		localEditor.putBoolean(key, value);
		localEditor.apply();
	}

	/**
	 * Returns defaultValue when the key is absent. A key stored with a different type throws
	 * ClassCastException.
	 */
	public int getInt(String key, int defaultValue) {
		SharedPreferences pref = this.context.getSharedPreferences("TeleporteConfigurations",
				Context.MODE_PRIVATE);

		return pref.getInt(key, defaultValue);
	}

	public String getString(String key, String defaultValue) {
		SharedPreferences pref = this.context.getSharedPreferences("TeleporteConfigurations",
				Context.MODE_PRIVATE);

		return pref.getString(key, defaultValue);
	}

	/**
	 * defaultValue must not be null, because it is unboxed before the lookup.
	 */
	public Boolean getBoolean(String key, Boolean defaultValue) {
		SharedPreferences pref = this.context.getSharedPreferences("TeleporteConfigurations",
				Context.MODE_PRIVATE);

		return pref.getBoolean(key, defaultValue);
	}
}
