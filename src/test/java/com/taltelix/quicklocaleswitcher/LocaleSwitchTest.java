/*
 * Checks QLSApp.changeLocale on its three paths: an app outside the system partition, a system app
 * whose switch goes through, and a system app whose switch the activity manager refuses. Two
 * Robolectric shadows make the refusal case behave as on a device. One throws SecurityException
 * from ActivityManagerNative.getDefault, and the other fails a toast built off a looper thread.
 * They only apply where @Config names them.
 */
package com.taltelix.quicklocaleswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.Toast;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocaleSwitchTest {

	/** A system activity manager that refuses the app, as a device's security check does. */
	@Implements(className = "android.app.ActivityManagerNative", isInAndroidSdk = false)
	public static class RefusingActivityManagerNative {
		/**
		 * The hidden class's static getDefault is replaced, so any code that asks it for the
		 * activity manager gets the exception.
		 */
		@Implementation
		protected static IActivityManager getDefault() {
			throw new SecurityException("Permission denial: CHANGE_CONFIGURATION");
		}
	}

	/** A toast needs a looper thread, as on a device. */
	@Implements(Toast.class)
	public static class LooperToast extends ShadowToast {
		@Implementation
		protected void __constructor__(Context context) {
			// Throws when the calling thread has no looper, so the test below only passes if the
			// error toast is made on one.
			if (Looper.myLooper() == null) throw new RuntimeException("Can't toast on a thread that has not called Looper.prepare()");
		}
	}

	@Test
	public void anAppOutsideTheSystemPartitionGetsTheAlertOrAToastAndKeepsItsLocale() {
		Activity favorites = TestSupport.openTab(0);
		// The first start of MainActivity shows this same alert, so it is cleared here and the
		// check below only sees what changeLocale shows.
		ShadowAlertDialog.reset();

		// With an activity as context the refusal is the root alert; with the application context
		// below, it is the security-error toast.
		QLSApp.changeLocale(favorites, "fr_FR", "Français (France)");
		assertEquals(favorites.getString(R.string.root_alert_system_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		QLSApp.changeLocale(TestSupport.app(), "fr_FR", "Français (France)");
		assertEquals(favorites.getString(R.string.app_locale_security_error), ShadowToast.getTextOfLatestToast());
		// Neither refused call changes the default locale.
		assertEquals(Locale.US, Locale.getDefault());
	}

	@Test
	public void aSystemAppSwitchesTheSystemConfigurationAndTheDefaultLocale() throws Exception {
		TestSupport.installOnSystem();
		String alreadySet = TestSupport.app().getString(R.string.app_locale_already_set);

		// en_US is already current, so the call only reports it and switches nothing.
		QLSApp.changeLocale(TestSupport.app(), "en_US", "English (United States)");
		assertEquals(alreadySet + " English (United States)", ShadowToast.getTextOfLatestToast());

		QLSApp.changeLocale(TestSupport.app(), "fr_FR", "Français (France)");
		assertEquals(TestSupport.app().getString(R.string.app_locale_switch) + " Français (France)", ShadowToast.getTextOfLatestToast());
		TestSupport.awaitLocale(Locale.FRANCE);
		assertEquals(Locale.FRANCE, Locale.getDefault());
		// Read through the same ActivityManagerNative the shadow above replaces. The locale and
		// the userSetLocale flag show the switch reached the system configuration.
		Configuration system = ActivityManagerNative.getDefault().getConfiguration();
		assertEquals(Locale.FRANCE, system.locale);
		assertTrue(system.userSetLocale);

		// fr_FR is now current, so a repeat call is reported as already set.
		QLSApp.changeLocale(TestSupport.app(), "fr_FR", "Français (France)");
		assertEquals(alreadySet + " Français (France)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(shadows = { RefusingActivityManagerNative.class, LooperToast.class })
	public void aRefusedSwitchShowsTheSecurityError() throws Exception {
		TestSupport.installOnSystem();
		String securityError = TestSupport.app().getString(R.string.app_locale_security_error);

		QLSApp.changeLocale(TestSupport.app(), "fr_FR", "Français (France)");
		// Polls up to 250 times 20 ms, about 5 s, idling the main looper each round so a toast
		// posted from the switch's thread is run.
		for (int i = 0; i < 250 && !securityError.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(securityError, ShadowToast.getTextOfLatestToast());
	}
}
