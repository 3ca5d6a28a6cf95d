/*
 * Checks MainActivity's start: three tabs with favorites first, the service start, the root alert
 * shown once with its "hasrun" and "root.alertshown" flags, and the tab chosen through EXTRA_TAB
 * in the launch intent or a later one. Each build runs the whole create, start and resume cycle.
 * Preferences persist between builds within a test, so later starts see what the first one stored.
 */
package com.taltelix.quicklocaleswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsThreeTabsStartsTheServiceAndAlertsOnce() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(3, main.getTabHost().getTabWidget().getTabCount());
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof FavoritesActivity);
		// On this first run the service starts even though "notification" was never set.
		assertEquals(LocaleService.class.getName(), shadowOf((Activity) main).getNextStartedService().getComponent().getClassName());
		assertTrue(TestSupport.prefs().getBoolean("hasrun", false));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.root_alert_system_title), shadowOf(alert).getTitle());
		assertTrue(TestSupport.prefs().getBoolean("root.alertshown", false));

		// A later start with the notification off neither starts the service nor alerts again
		ShadowAlertDialog.reset();
		// "hasrun" is now set and "notification" is still unset, so this start neither starts the
		// service nor alerts.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf((Activity) again).getNextStartedService());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With the notification on, every start starts it
		TestSupport.prefs().edit().putBoolean("notification", true).commit();
		MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(LocaleService.class.getName(), shadowOf((Activity) third).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void extraTabInTheLaunchOrALaterIntentSelectsThatTab() {
		Intent launch = new Intent(TestSupport.app(), MainActivity.class).putExtra(MainActivity.EXTRA_TAB, 2);
		// Tab 2 holds the settings.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		MainActivity main = controller.get();
		assertEquals(2, main.getTabHost().getCurrentTab());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof SettingsActivity);

		// newIntent delivers the intent to the running activity, which switches tab without a new
		// build.
		controller.newIntent(new Intent(TestSupport.app(), MainActivity.class).putExtra(MainActivity.EXTRA_TAB, 1));
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof LocalesActivity);
	}
}
