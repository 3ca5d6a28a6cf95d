/*
 * Checks the notification LocaleService builds for each "behaviour" setting: flags, cycle,
 * favorites and locales. start writes favorites under 1-based "Favorite n" keys and stores the
 * behaviour if one is given. It then creates the service and returns its last foreground
 * notification. The tests inspect that notification's inflated views or the intents saved in its
 * pending intents. With no behaviour stored, the first test gets the flags layout.
 */
package com.taltelix.quicklocaleswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocaleServiceTest {

	/**
	 * Kept so later steps can read the notification again after a configuration change or an
	 * update broadcast.
	 */
	private LocaleService service;

	private Notification start(String behaviour, String... favorites) {
		for (int i = 0; i < favorites.length; i++) {
			TestSupport.prefs().edit().putString("Favorite " + (i + 1), favorites[i]).commit();
		}
		if (behaviour != null) TestSupport.prefs().edit().putString("behaviour", behaviour).commit();
		service = Robolectric.buildService(LocaleService.class).create().get();
		return notification();
	}

	private Notification notification() {
		return shadowOf(service).getLastForegroundNotification();
	}

	private static Intent savedIntent(PendingIntent pendingIntent) {
		return shadowOf(pendingIntent).getSavedIntent();
	}

	private static int resourceOf(Drawable drawable) {
		// A missing drawable maps to 0 instead of failing in shadowOf.
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void flagsShowOneFlagPerSetFavoriteWithTheCurrentOneHighlighted() {
		// "notset" leaves slot 2 empty: it gets no image and no pending intent, as the last checks
		// show.
		Notification notification = start(null, "fr_FR", "notset", "en_US");
		// apply inflates the RemoteViews into real views so their drawables and backgrounds can be
		// read.
		View flags = notification.contentView.apply(TestSupport.app(), new FrameLayout(TestSupport.app()));

		ImageView france = (ImageView) flags.findViewById(R.id.custom_notification_favorite1);
		ImageView us = (ImageView) flags.findViewById(R.id.custom_notification_favorite3);
		assertEquals(R.drawable.fr, resourceOf(france.getDrawable()));
		// en_US, the current locale, is favorite 3, so only its flag gets the light blue
		// background; fr_FR gets the empty one.
		assertEquals(R.drawable.bg_empty_64x48, resourceOf(france.getBackground()));
		assertEquals(R.drawable.us, resourceOf(us.getDrawable()));
		assertEquals(R.drawable.bg_lightblue_64x48, resourceOf(us.getBackground()));
		assertNull(((ImageView) flags.findViewById(R.id.custom_notification_favorite2)).getDrawable());
		// The flag's broadcast carries both the raw name and the display name that the receiver
		// passes to changeLocale.
		Intent tap = savedIntent(PendingIntent.getBroadcast(TestSupport.app(), 0, new Intent(LocaleService.ACTION_FAV3), PendingIntent.FLAG_NO_CREATE));
		assertEquals("en_US", tap.getStringExtra(QLSApp.EXTRA_LOCALE));
		assertEquals("English (United States)", tap.getStringExtra(QLSApp.EXTRA_DISPLAY_NAME));
		assertNull(PendingIntent.getBroadcast(TestSupport.app(), 0, new Intent(LocaleService.ACTION_FAV2), PendingIntent.FLAG_NO_CREATE));
	}

	@Test
	public void cycleOffersTheFavoriteAfterTheCurrentOneAndFollowsALocaleChange() {
		// The current en_US is favorite 2, so the cycle offers favorite 3, fr_FR, and says so in
		// the notification text.
		Intent next = savedIntent(start("cycle", "de_DE", "en_US", "fr_FR").contentIntent);
		assertEquals(QLSApp.ACTION_CHANGELOCALE, next.getAction());
		assertEquals("fr_FR", next.getStringExtra(QLSApp.EXTRA_LOCALE));
		assertEquals("Français (France)", next.getStringExtra(QLSApp.EXTRA_DISPLAY_NAME));
		assertEquals(service.getString(R.string.notification_switch_to) + " Français (France)",
				notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// From the last favorite it wraps to the first
		Locale.setDefault(Locale.FRANCE);
		Configuration config = new Configuration(service.getResources().getConfiguration());
		config.locale = Locale.FRANCE;
		service.onConfigurationChanged(config);
		assertEquals("de_DE", savedIntent(notification().contentIntent).getStringExtra(QLSApp.EXTRA_LOCALE));
	}

	@Test
	public void cycleStartsWithoutANotificationWhenTheNextFavoriteIsNotFiveCharactersLong() {
		// The current en_US is favorite 1, so the next is fil_PH, six characters; the service then
		// sets no foreground notification.
		assertNull(start("cycle", "en_US", "fil_PH"));
	}

	@Test
	public void favoritesAndLocalesOpenTheirTabAndAreRebuiltOnUpdate() {
		PendingIntent favorites = start("favorites", "fr_FR").contentIntent;
		// The "favorites" behaviour opens MainActivity on tab 0 instead of sending a broadcast.
		assertTrue(shadowOf(favorites).isActivityIntent());
		assertEquals(MainActivity.class.getName(), savedIntent(favorites).getComponent().getClassName());
		assertEquals(0, savedIntent(favorites).getIntExtra(MainActivity.EXTRA_TAB, -1));

		TestSupport.prefs().edit().putString("behaviour", "locales").commit();
		// The update broadcast, delivered when the main looper idles, makes the service rebuild
		// the notification with the new behaviour, which now opens tab 1.
		service.sendBroadcast(new Intent(LocaleService.ACTION_UPDATE_NOTIFICATION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, savedIntent(notification().contentIntent).getIntExtra(MainActivity.EXTRA_TAB, -1));
	}

	@Test
	public void withNoFavoriteSetFlagsFallBackToTheLocalesTab() {
		Notification notification = start("flags");
		// With no favorite to show as a flag, the notification opens tab 1 instead.
		assertEquals(1, savedIntent(notification.contentIntent).getIntExtra(MainActivity.EXTRA_TAB, -1));
	}
}
