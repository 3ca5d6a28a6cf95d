/*
 * Keeps an ongoing foreground notification from which the user can switch locale, and rebuilds it
 * whenever it may be out of date. onCreate loads the default shared preferences, builds the
 * notification, records the current default locale and registers a receiver for
 * ACTION_UPDATE_NOTIFICATION, which onDestroy unregisters. A rebuild happens when that broadcast
 * arrives or when the configuration reports a locale different from the recorded one.
 * getCurrentNotification picks one of three forms from the stored behaviour and whether any
 * favorite is set: a row of up to six flag buttons, a single entry that broadcasts a switch to the
 * next favorite, or a plain entry that opens MainActivity on a tab.
 */
package com.taltelix.quicklocaleswitcher;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Locale;

public class LocaleService extends Service {

	public static final String ACTION_UPDATE_NOTIFICATION = "com.taltelix.quicklocaleswitcher.ACTION_UPDATE_NOTIFICATION";
	public static final String ACTION_FAV1 = "com.taltelix.quicklocaleswitcher.SWITCH1";
	public static final String ACTION_FAV2 = "com.taltelix.quicklocaleswitcher.SWITCH2";
	public static final String ACTION_FAV3 = "com.taltelix.quicklocaleswitcher.SWITCH3";
	public static final String ACTION_FAV4 = "com.taltelix.quicklocaleswitcher.SWITCH4";
	public static final String ACTION_FAV5 = "com.taltelix.quicklocaleswitcher.SWITCH5";
	public static final String ACTION_FAV6 = "com.taltelix.quicklocaleswitcher.SWITCH6";
	/**
	 * Fixed id given to every startForeground call, so each rebuild replaces the same notification
	 * instead of adding a new one.
	 */
	private static final int ONGOING_NOTIFICATION = 1;

	private UpdateNotificationBroadcastReceiver mNotificationBroadcastReceiver;
	private SharedPreferences mPreferences;
	/**
	 * Written and read only inside getCurrentNotification, which refreshes it from
	 * Build.VERSION.SDK_INT on each call.
	 */
	private int mCurrentAPI;
	/**
	 * Last locale this service has seen; onConfigurationChanged compares against it so that
	 * configuration changes that keep the locale (rotation, for example) do not rebuild the
	 * notification.
	 */
	private Locale mCurrentLocale;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v("Creating Locale Service");
		// Must be assigned before updateNotification on the next line, which reads preferences
		// immediately.
		this.mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.updateNotification();
		
		this.mCurrentLocale = Locale.getDefault();
		
		// Intent filter
		IntentFilter filter = new IntentFilter(ACTION_UPDATE_NOTIFICATION);
		this.mNotificationBroadcastReceiver = new UpdateNotificationBroadcastReceiver();
		this.registerReceiver(this.mNotificationBroadcastReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("Destroying Locale Service");
		this.unregisterReceiver(this.mNotificationBroadcastReceiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Assumes newConfig.locale is non-null, since equals is called on it.
		if (!newConfig.locale.equals(this.mCurrentLocale)) {
			Log.v("Configuration changed. Locale is " + newConfig.locale.toString());
			this.mCurrentLocale = newConfig.locale;
			this.updateNotification();
		}
	}

	/**
	 * Update notification
	 */
	public void updateNotification()
	{
		Log.v("Updating notification");
		// The setting counts as enabled when it has never been stored. When it is off, this method
		// does not call stopForeground, so it does not remove a notification that is already
		// showing.
		if (this.mPreferences.getBoolean(SettingsActivity.KEY_NOTIFICATION, true)) {	
			// getCurrentNotification returns null in cycle mode when the next favorite is not a
			// five-character locale; the notification is then left as it was.
			Notification notification = getCurrentNotification();
			if (notification != null) {
				startForeground(ONGOING_NOTIFICATION, notification);
			}
		}
	}	
	
	/**
	 * Get current notification system-wide
	 * 
	 * @return notification
	 */
	public Notification getCurrentNotification()
	{
		this.mCurrentAPI = Build.VERSION.SDK_INT;
		String defaultNotifBehaviour;
		// Check current API version
		// If API > 14, then use custom layout
		if (this.mCurrentAPI > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			defaultNotifBehaviour = SettingsActivity.BEHAVIOUR_FLAGS;
		} else {
			defaultNotifBehaviour = SettingsActivity.BEHAVIOUR_CYCLE;
		}		
		
		// A when value of 0 is passed as the notification timestamp.
		Notification notification = new Notification(R.drawable.ic_notif, getText(R.string.app_name), 0);
		String[] favorites_keys = {FavoritesActivity.KEY_FAVORITE1, FavoritesActivity.KEY_FAVORITE2, FavoritesActivity.KEY_FAVORITE3, FavoritesActivity.KEY_FAVORITE4, FavoritesActivity.KEY_FAVORITE5, FavoritesActivity.KEY_FAVORITE6};
		// The flags layout needs both at least one favorite set and the flags behaviour. If either
		// is missing, control falls to the else branch, which may still show cycle mode or the
		// plain entry.
		if (this.isAtLeastOneFavoriteSet(favorites_keys) &&
				this.mPreferences.getString(SettingsActivity.KEY_BEHAVIOUR, defaultNotifBehaviour).equals(SettingsActivity.BEHAVIOUR_FLAGS)) {
			
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
			// Set all flags
			if (this.isFavoriteSet(favorites_keys[0])) {
				this.setNotificationFlag(contentView, favorites_keys[0], R.id.custom_notification_favorite1,  ACTION_FAV1);
			} else {
				// Resource 0 clears the image, so a slot whose favorite was unset since the last
				// build shows nothing.
				contentView.setImageViewResource(R.id.custom_notification_favorite1, 0);
			}
			if (this.isFavoriteSet(favorites_keys[1])) {
				this.setNotificationFlag(contentView, favorites_keys[1], R.id.custom_notification_favorite2,  ACTION_FAV2);
			} else {
				contentView.setImageViewResource(R.id.custom_notification_favorite2, 0);
			}
			if (this.isFavoriteSet(favorites_keys[2])) {
				this.setNotificationFlag(contentView, favorites_keys[2], R.id.custom_notification_favorite3,  ACTION_FAV3);
			} else {
				contentView.setImageViewResource(R.id.custom_notification_favorite3, 0);
			}
			if (this.isFavoriteSet(favorites_keys[3])) {
				this.setNotificationFlag(contentView, favorites_keys[3], R.id.custom_notification_favorite4,  ACTION_FAV4);
			} else {
				contentView.setImageViewResource(R.id.custom_notification_favorite4, 0);
			}
			if (this.isFavoriteSet(favorites_keys[4])) {
				this.setNotificationFlag(contentView, favorites_keys[4], R.id.custom_notification_favorite5,  ACTION_FAV5);
			} else {
				contentView.setImageViewResource(R.id.custom_notification_favorite5, 0);
			}
			if (this.isFavoriteSet(favorites_keys[5])) {
				this.setNotificationFlag(contentView, favorites_keys[5], R.id.custom_notification_favorite6,  ACTION_FAV6);
			} else {
				contentView.setImageViewResource(R.id.custom_notification_favorite6, 0);
			}
			notification.contentView = contentView.clone();
		} else {
			// Not the flags layout, check the cycle setting
			if (!this.isAtLeastOneFavoriteSet(favorites_keys) || 
					!this.mPreferences.getString(SettingsActivity.KEY_BEHAVIOUR, defaultNotifBehaviour).equals(SettingsActivity.BEHAVIOUR_CYCLE)) {
				// This is reached when no favorite is set or the behaviour is not cycle. For
				// example, if the behaviour is flags but no favorites are set, the value is not
				// BEHAVIOUR_FAVORITES, so the tap opens tab 1.
				if (SettingsActivity.BEHAVIOUR_FAVORITES.equals(this.mPreferences.getString(SettingsActivity.KEY_BEHAVIOUR, defaultNotifBehaviour))) {
					Intent intent = new Intent(this, MainActivity.class);
					intent.putExtra(MainActivity.EXTRA_TAB, 0);
					// Set response message
					String message = getString(R.string.notification_go_favorites);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses the single matching
					// PendingIntent and replaces its extras. Both tab branches target the same
					// activity, so the tab extra from the latest build is the one delivered.
					PendingIntent pendingIntent = PendingIntent.getActivity(
							getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					// Set notification value
					notification.setLatestEventInfo(this, getText(R.string.app_name), message, pendingIntent);
				} else {
					Intent intent = new Intent(this, MainActivity.class);
					intent.putExtra(MainActivity.EXTRA_TAB, 1);
					// Set response message
					String message = getString(R.string.notification_go_locales);
					PendingIntent pendingIntent = PendingIntent.getActivity(
							getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					// Set notification value
					notification.setLatestEventInfo(this, getText(R.string.app_name), message, pendingIntent);
				}
			} else {
				// Get the list of available locales, and the current one
				// Compute the next index depending on that
				ArrayList<String> favorites = new ArrayList<String>();
				// Collects preference keys, not locale values, in slot order and skips unset
				// slots. For example, if only slots 2 and 5 are set, the list is [KEY_FAVORITE2,
				// KEY_FAVORITE5].
				for (String favorite : favorites_keys) {
					if (this.isFavoriteSet(favorite)) {
						favorites.add(favorite);
					}
				}
				int nextIndex = 0;
				// Finds the favorite equal to the current default locale, ignoring case, and takes
				// the one after it, wrapping to the start. With three favorites and a match at
				// index 2, nextIndex is (2+1)%3 = 0. If nothing matches, nextIndex stays 0 and the
				// first favorite is offered.
				for (int i=0; i<favorites.size(); i++) {
					String locale = this.mPreferences.getString(favorites.get(i), FavoritesActivity.KEY_NOTSET);
					if (locale.equalsIgnoreCase(Locale.getDefault().toString())) {
						nextIndex = (i+1) % favorites.size();
						Log.v("Locale match for " + locale + ", next index : " + nextIndex);
						break;
					}
				}
				if (!favorites.isEmpty() && nextIndex <= (favorites.size()-1)) {
					Intent localeIntent = new Intent(QLSApp.ACTION_CHANGELOCALE);
					
					String key = favorites.get(nextIndex);
					String locale = this.mPreferences.getString(key, FavoritesActivity.KEY_NOTSET);
					
					// Extract information and set notification
					if (locale != null && locale.length() == 5) {
						String displayName = QLSApp.getLocaleDisplayName(locale);
						Log.d("Next locale : " + displayName + " (" + locale + ")");
						localeIntent.putExtra(QLSApp.EXTRA_LOCALE, locale);
						localeIntent.putExtra(QLSApp.EXTRA_DISPLAY_NAME, displayName);
						// A broadcast with QLSApp.ACTION_CHANGELOCALE carries the target locale
						// and its display name, and request code 0 with FLAG_UPDATE_CURRENT
						// overwrites the extras left by the previous build.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(
								getApplicationContext(), 0, localeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						String notification_message = getString(R.string.notification_switch_to) + " " + displayName;
						notification.setLatestEventInfo(this, getText(R.string.app_name), notification_message, pendingIntent);
					} else {
						return null;
					}
				} else {
					return null;
				}
			}
		}
		return notification;
	}
	
	/**
	 * A favorite counts as set when its stored value differs from the FavoritesActivity.KEY_NOTSET
	 * sentinel, which is also returned when the key is absent.
	 */
	private Boolean isFavoriteSet(String key)
	{
		if (!this.mPreferences.getString(key, FavoritesActivity.KEY_NOTSET).equals(FavoritesActivity.KEY_NOTSET)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns on the first set key, and returns false for an empty array.
	 */
	private Boolean isAtLeastOneFavoriteSet(String[] keys)
	{
		for (String key : keys) {
			if (this.isFavoriteSet(key)) {
				return true;
			}
		}
		return false;
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}
	
	/**
	 * A non-static inner class, so onReceive can rebuild the notification of the enclosing service
	 * instance. The action check ignores any other intent delivered to it.
	 */
	public class UpdateNotificationBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("Received update notification intent");
			if (ACTION_UPDATE_NOTIFICATION.equals(intent.getAction())) {
				LocaleService.this.updateNotification();
			}			
		}
		
	}
	
	/**
	 * Resolves a full-size flag drawable named after the country part of the locale string. For
	 * example, if LocaleInfo yields a country "fr", the lookup is "drawable/fr". The world
	 * drawable is used when the country is null, is not two characters long, or has no matching
	 * drawable, because getIdentifier returns 0 in that last case.
	 */
	private int getIconResource(String loc)
	{
		LocaleInfo locale = new LocaleInfo(loc);
		String country = locale.getCountry();
		int flag_res_id = R.drawable.world; // Default to world
		if (country != null && country.length() == 2) {
			String uri = "drawable/" + country;
			flag_res_id = getResources().getIdentifier(uri, null, getPackageName());
			if (flag_res_id == 0) {
				flag_res_id = R.drawable.world;
			}
		}
		return flag_res_id;
	}
	
	/**
	 * Fills one button of the flags layout from the favorite stored under key. A value that is not
	 * five characters leaves that slot as the layout defines it, which differs from an unset slot,
	 * whose image is cleared by the caller.
	 */
	private void setNotificationFlag(RemoteViews contentView, String key, int resourceId, String action)
	{
		// Set flag
		String locale = this.mPreferences.getString(key, FavoritesActivity.KEY_NOTSET);
		Log.d("Locale :" + locale + ", current locale : " + Locale.getDefault());
		
		// Extract information and set notification
		if (locale != null && locale.length() == 5) {
			
			int flag_res_id = this.getIconResource(locale);
			
			contentView.setImageViewResource(resourceId, flag_res_id);

			// Check if we have to highlight the flag
			if (locale.equalsIgnoreCase(Locale.getDefault().toString())) {
				contentView.setInt(resourceId, "setBackgroundResource", R.drawable.bg_lightblue_64x48);
			} else {
				contentView.setInt(resourceId, "setBackgroundResource", R.drawable.bg_empty_64x48);
			}
			
			String displayName = QLSApp.getLocaleDisplayName(locale);
			Log.d("Setting up notification flag for locale : " + displayName + " (" + locale + ")");
			// Each slot uses its own action string. PendingIntents that share request code 0 are
			// only distinct when their intents differ, so the action keeps the six buttons from
			// sharing one PendingIntent and its latest extras.
			Intent localeIntent = new Intent(action);
			localeIntent.putExtra(QLSApp.EXTRA_LOCALE, locale);
			localeIntent.putExtra(QLSApp.EXTRA_DISPLAY_NAME, displayName);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					getApplicationContext(), 0, localeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			contentView.setOnClickPendingIntent(resourceId, pendingIntent);			
		}
	}
}
