/*
 * Checks the settings tab. The notification checkbox starts or stops the service and enables
 * "behaviour" and "boot". The behaviour dialog has four choices, and the feedback, market and
 * about entries carry the version. click calls a preference's click listener directly, and the
 * shadow application records the services, activities and broadcasts the settings start.
 */
package com.taltelix.quicklocaleswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private final ShadowApplication app = shadowOf(TestSupport.app());

	@SuppressWarnings("deprecation")
	private Preference click(SettingsActivity settings, String key) {
		Preference pref = settings.findPreference(key);
		// Calls the listener directly rather than tapping the list row.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		return pref;
	}

	@SuppressWarnings("deprecation")
	@Test
	public void notificationStartsOrStopsTheServiceAndEnablesBehaviourAndBoot() {
		SettingsActivity settings = (SettingsActivity) TestSupport.openTab(2);
		// Clears the service start from MainActivity's first run, so the checks below only see
		// what the checkbox does.
		app.clearStartedServices();
		CheckBoxPreference notification = (CheckBoxPreference) settings.findPreference("notification");
		Preference behaviour = settings.findPreference("behaviour");
		Preference boot = settings.findPreference("boot");

		// setChecked alone is enough to stop the service and disable the two dependent settings.
		notification.setChecked(false);
		assertEquals(LocaleService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertFalse(behaviour.isEnabled());
		assertFalse(boot.isEnabled());

		notification.setChecked(true);
		assertEquals(LocaleService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertTrue(behaviour.isEnabled());
		assertTrue(boot.isEnabled());
	}

	@Test
	public void behaviourDialogStoresEachChoiceAndUpdatesTheNotification() {
		SettingsActivity settings = (SettingsActivity) TestSupport.openTab(2);
		// Stored value and summary for each dialog item, indexed by its position.
		String[] stored = { "cycle", "favorites", "locales", "flags" };
		int[] summaries = { R.string.settings_behaviour_cycle, R.string.settings_behaviour_favorites,
				R.string.settings_behaviour_locales, R.string.settings_behaviour_flags };

		for (int item = 0; item < stored.length; item++) {
			// Cleared every round so that entry 0 is the broadcast this choice sent.
			app.clearBroadcastIntents();
			Preference behaviour = click(settings, "behaviour");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(4, dialog.getListView().getAdapter().getCount());
			shadowOf(dialog).clickOnItem(item);
			assertEquals(stored[item], TestSupport.prefs().getString("behaviour", null));
			assertEquals(settings.getString(summaries[item]), behaviour.getSummary());
			assertEquals(LocaleService.ACTION_UPDATE_NOTIFICATION, app.getBroadcastIntents().get(0).getAction());
		}
	}

	@Test
	public void feedbackMarketAndAboutCarryTheVersion() {
		SettingsActivity settings = (SettingsActivity) TestSupport.openTab(2);

		click(settings, "feedback");
		Intent mail = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The subject ends with the version name in parentheses.
		assertEquals(settings.getString(R.string.settings_email_subject) + " (1.0)", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		click(settings, "market");
		Intent market = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The market link's id query parameter is the package name.
		assertEquals("com.taltelix.quicklocaleswitcher", market.getData().getQueryParameter("id"));

		click(settings, "about");
		// The about message is the settings_alert_about string formatted with the version name.
		assertEquals(settings.getString(R.string.settings_alert_about, "1.0"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
