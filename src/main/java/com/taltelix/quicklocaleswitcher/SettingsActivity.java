/*
 * Runs the app's settings screen, loaded from an XML preference resource: a notification toggle, a
 * notification behaviour choice, a boot option, feedback, store page and about entries. onCreate
 * wires the click listeners and sets each dependent preference's enabled state and summary from
 * stored values. Between onResume and onPause the activity listens for preference changes,
 * starting or stopping LocaleService when the notification toggle flips. A behaviour picked in the
 * dialog is committed to shared preferences and then announced with a broadcast.
 */
package com.taltelix.quicklocaleswitcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * One instance handles both click and change events, so every handler reads and updates the same
 * cached preference fields.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String KEY_NOTIFICATION = "notification";
	public static final String KEY_BOOT = "boot";
	public static final String KEY_BEHAVIOUR = "behaviour";
	public static final String KEY_ABOUT = "about";
	public static final String KEY_FEEDBACK = "feedback";
	public static final String KEY_MARKET = "market";
	public static final String KEY_HASRUN = "hasrun";

	/**
	 * These are the values stored under KEY_BEHAVIOUR, and both onCreate and the dialog handlers
	 * compare against or write exactly these strings.
	 */
	public static final String BEHAVIOUR_CYCLE = "cycle";
	public static final String BEHAVIOUR_FLAGS = "flags";
	public static final String BEHAVIOUR_LOCALES = "locales";
	public static final String BEHAVIOUR_FAVORITES = "favorites";

	private static final String FEEDBACK_RECIPIENT = "feedback@mail.example";
	private static final String MARKET_URL = "http://play.google.com/store/apps/details?id=com.taltelix.quicklocaleswitcher";

	/**
	 * Kept so that change events can flip their enabled state without looking them up again.
	 */
	private Preference mPreferenceBehaviour, mPreferenceBoot;
	/**
	 * Set in onCreate and read later by showBehaviourDialog to decide how many choices to offer.
	 */
	private int mCurrentAPI;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		Preference pref = findPreference(KEY_FEEDBACK);
		pref.setOnPreferenceClickListener(this);
		pref = findPreference(KEY_ABOUT);
		pref.setOnPreferenceClickListener(this);
		pref = findPreference(KEY_MARKET);
		pref.setOnPreferenceClickListener(this);
		mPreferenceBehaviour = findPreference(KEY_BEHAVIOUR);
		mPreferenceBehaviour.setOnPreferenceClickListener(this);
		// The boot preference has no click listener; only its enabled state is managed here.
		mPreferenceBoot = findPreference(KEY_BOOT);

		// We need to disable the behaviour/boot preference if the notification
		// is not enabled
		if (getPreferenceScreen().getSharedPreferences().getBoolean(KEY_NOTIFICATION, false)) {
			mPreferenceBehaviour.setEnabled(true);
			mPreferenceBoot.setEnabled(true);
		} else {
			mPreferenceBehaviour.setEnabled(false);
			mPreferenceBoot.setEnabled(false);
		}

		mCurrentAPI = android.os.Build.VERSION.SDK_INT;
		// Set proper summary string for behaviour preference
		// We choose the default choice based on API level
		String defaultNotifBehaviour;
		// A value above HONEYCOMB means SDK 12 or higher gets flags as its default, while SDK 11
		// or lower gets cycle.
		if (mCurrentAPI > android.os.Build.VERSION_CODES.HONEYCOMB) defaultNotifBehaviour = BEHAVIOUR_FLAGS;
		else defaultNotifBehaviour = BEHAVIOUR_CYCLE;
		// The stored value is read again for each comparison, and a value matching none of the
		// four leaves the summary from the XML unchanged.
		if (BEHAVIOUR_FLAGS.equals(getPreferenceScreen().getSharedPreferences().getString(KEY_BEHAVIOUR, defaultNotifBehaviour))) mPreferenceBehaviour.setSummary(getString(R.string.settings_behaviour_flags));
		else if (BEHAVIOUR_CYCLE.equals(getPreferenceScreen().getSharedPreferences().getString(KEY_BEHAVIOUR, defaultNotifBehaviour))) mPreferenceBehaviour.setSummary(getString(R.string.settings_behaviour_cycle));
		else if (BEHAVIOUR_FAVORITES.equals(getPreferenceScreen().getSharedPreferences().getString(KEY_BEHAVIOUR, defaultNotifBehaviour))) mPreferenceBehaviour.setSummary(getString(R.string.settings_behaviour_favorites));
		else if (BEHAVIOUR_LOCALES.equals(getPreferenceScreen().getSharedPreferences().getString(KEY_BEHAVIOUR, defaultNotifBehaviour))) mPreferenceBehaviour.setSummary(getString(R.string.settings_behaviour_locales));

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		// Unregistering here pairs with the register in onResume, so change callbacks arrive only
		// while the screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		super.onResume();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Log.v("Shared preferences changed : " + key);
		// Only the notification key is acted on; the enabled states set here mirror the initial
		// ones set in onCreate.
		if (key.equals(KEY_NOTIFICATION)) {
			if (prefs.getBoolean(key, false)) {
				startService(new Intent(this, LocaleService.class));
				mPreferenceBehaviour.setEnabled(true);
				mPreferenceBoot.setEnabled(true);
			} else {
				stopService(new Intent(this, LocaleService.class));
				mPreferenceBehaviour.setEnabled(false);
				mPreferenceBoot.setEnabled(false);
			}
		}
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		String key = pref.getKey();
		// Stays empty if the package lookup fails, and the feedback and about branches treat an
		// empty version as unknown.
		String version = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Do nothing, just don't display version in here
		}
		// The checks are separate ifs rather than else-ifs, but a key matches at most one of them.
		if (key.equals(KEY_BEHAVIOUR)) {
			showBehaviourDialog();
		}
		if (key.equals(KEY_FEEDBACK)) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			String recipient[] = { FEEDBACK_RECIPIENT };
			String subject = getString(R.string.settings_email_subject);
			// With version 1.2, a subject S becomes "S (1.2)"; with no version, the subject is
			// sent unchanged.
			if (version != null && !version.equals("")) subject += " (" + version + ")";
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipient);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.setType("plain/text");
			startActivity(emailIntent);
		}
		if (key.equals(KEY_MARKET)) {
			Uri uri = Uri.parse(MARKET_URL);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		// The about dialog needs the version for its message, so when the lookup failed this click
		// does nothing.
		if (key.equals(KEY_ABOUT) && (version != null && !version.equals(""))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.settings_title_about));
			builder.setMessage(getString(R.string.settings_alert_about, version));
			AlertDialog alert = builder.create();
			alert.show();
		}
		// Returning false leaves the click unconsumed, so the preference's default handling still
		// runs.
		return false;
	}

	/**
	 * Shows up the dialog asking the user for a behaviour
	 */
	private void showBehaviourDialog() {
		// Both arrays share the same order for indexes 0 to 2, and flags is added only at index 3
		// of the longer list.
		final CharSequence[] gbreadChoices = { getString(R.string.settings_behaviour_cycle), getString(R.string.settings_behaviour_favorites), getString(R.string.settings_behaviour_locales) };
		final CharSequence[] icsChoices = { getString(R.string.settings_behaviour_cycle), getString(R.string.settings_behaviour_favorites), getString(R.string.settings_behaviour_locales), getString(R.string.settings_behaviour_flags) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.settings_behaviour_select));
		// Only SDK 15 and above gets the four-item list, while ICE_CREAM_SANDWICH itself and older
		// get three.
		if (mCurrentAPI > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Log.i("Settings activity, running higher than ics");
			builder.setItems(icsChoices, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					String behaviour = null;
					if (item == 0) {
						behaviour = BEHAVIOUR_CYCLE;
						mPreferenceBehaviour.setSummary(getString(R.string.settings_behaviour_cycle));
					} else if (item == 1) {
						behaviour = BEHAVIOUR_FAVORITES;
						mPreferenceBehaviour.setSummary(getString(R.string.settings_behaviour_favorites));
					} else if (item == 2) {
						behaviour = BEHAVIOUR_LOCALES;
						mPreferenceBehaviour.setSummary(getString(R.string.settings_behaviour_locales));
					} else if (item == 3) {
						behaviour = BEHAVIOUR_FLAGS;
						mPreferenceBehaviour.setSummary(getString(R.string.settings_behaviour_flags));
					}
					// The commit writes the value synchronously, so it is stored before the update
					// broadcast is sent.
					getPreferenceScreen().getSharedPreferences().edit().putString(KEY_BEHAVIOUR, behaviour).commit();
					// The broadcast notifies listeners such as the service to rebuild the
					// notification for the newly chosen behaviour.
					Intent bcastIntent = new Intent(LocaleService.ACTION_UPDATE_NOTIFICATION);
					sendBroadcast(bcastIntent);
				}
			});
		} else {
			Log.i("Settings activity, running lower than ics");
			builder.setItems(gbreadChoices, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					String behaviour = null;
					if (item == 0) {
						behaviour = BEHAVIOUR_CYCLE;
						mPreferenceBehaviour.setSummary(getString(R.string.settings_behaviour_cycle));
					} else if (item == 1) {
						behaviour = BEHAVIOUR_FAVORITES;
						mPreferenceBehaviour.setSummary(getString(R.string.settings_behaviour_favorites));
					} else if (item == 2) {
						behaviour = BEHAVIOUR_LOCALES;
						mPreferenceBehaviour.setSummary(getString(R.string.settings_behaviour_locales));
					}
					// As in the four-item branch, the value is committed before the broadcast goes
					// out.
					getPreferenceScreen().getSharedPreferences().edit().putString(KEY_BEHAVIOUR, behaviour).commit();
					Intent bcastIntent = new Intent(LocaleService.ACTION_UPDATE_NOTIFICATION);
					sendBroadcast(bcastIntent);
				}
			});
		}
		// The dialog has no buttons; picking an item saves the choice, and the summary is updated
		// in the same handler.
		AlertDialog alert = builder.create();
		alert.show();
	}
}
