package com.taltelix.quicklocaleswitcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Switches the locale on the notification's broadcasts (CHANGE_LOCALE, SWITCH1 to SWITCH6), and
 * starts LocaleService at boot when the "boot" and "notification" settings are both on.
 */
public class LocaleReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("Received " + intent.getAction());
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Both settings default to false, so a device that never saved them does not start the
			// service at boot.
			if (prefs.getBoolean(SettingsActivity.KEY_BOOT, false) && prefs.getBoolean(SettingsActivity.KEY_NOTIFICATION, false)) {
				context.startService(new Intent(context, LocaleService.class));
			}
		} else {
			// Every action other than boot is taken as a switch; an absent extra reaches
			// changeLocale as null.
			QLSApp.changeLocale(context, intent.getStringExtra(QLSApp.EXTRA_LOCALE), intent.getStringExtra(QLSApp.EXTRA_DISPLAY_NAME));
		}
	}
}
