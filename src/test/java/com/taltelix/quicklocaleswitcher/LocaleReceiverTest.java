/*
 * Checks the three ways the broadcast receiver is reached: a flag's pending intent in the "flags"
 * notification, the content intent of the "cycle" notification, and the boot broadcast.
 * startService marks the app as a system app and stores fr_FR and de_DE as favorites 1 and 2 with
 * the given behaviour. It then creates LocaleService and returns the notification it put in the
 * foreground, whose pending intents the tests fire.
 */
package com.taltelix.quicklocaleswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocaleReceiverTest {

	private static Notification startService(String behaviour) {
		// The system install is needed because the switches tested below only go through for a
		// system app.
		TestSupport.installOnSystem();
		TestSupport.prefs().edit().putString(FavoritesActivity.KEY_FAVORITE1, "fr_FR")
				.putString(FavoritesActivity.KEY_FAVORITE2, "de_DE").putString("behaviour", behaviour).commit();
		return shadowOf(Robolectric.buildService(LocaleService.class).create().get()).getLastForegroundNotification();
	}

	@Test
	public void aTapOnAFlagSwitchesToThatFavorite() throws Exception {
		startService("flags");
		// FLAG_NO_CREATE returns the pending intent the service already registered for
		// ACTION_FAV2, the second flag, or null if it has none.
		PendingIntent flag = PendingIntent.getBroadcast(TestSupport.app(), 0, new Intent(LocaleService.ACTION_FAV2), PendingIntent.FLAG_NO_CREATE);

		flag.send();
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.awaitLocale(Locale.GERMANY);
		assertEquals(Locale.GERMANY, Locale.getDefault());
	}

	@Test
	public void aTapOnTheCycleNotificationSwitchesToTheNextFavorite() throws Exception {
		// The current locale en_US is not a favorite, and the cycle notification offers fr_FR,
		// favorite 1.
		startService("cycle").contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.awaitLocale(Locale.FRANCE);
		assertEquals(Locale.FRANCE, Locale.getDefault());
	}

	@Test
	public void bootStartsTheServiceOnlyWithBootAndNotificationOn() {
		// With "boot" off the receiver must not start the service, even with the notification on.
		TestSupport.prefs().edit().putBoolean("notification", true).putBoolean("boot", false).commit();
		TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService gives null when nothing was started.
		assertNull(shadowOf(TestSupport.app()).getNextStartedService());

		TestSupport.prefs().edit().putBoolean("boot", true).commit();
		TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LocaleService.class.getName(), shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
	}
}
