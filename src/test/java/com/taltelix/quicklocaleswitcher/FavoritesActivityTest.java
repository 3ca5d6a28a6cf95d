/*
 * Checks the favorites tab: picking a locale into a slot, refusing a duplicate, switching on a
 * tap, changing or deleting a slot on a long press, and the tip that names the current locale.
 * Each test opens tab 0 through TestSupport.openTab and drives the slot views by click. It then
 * reads back the raw name stored in the default shared preferences, the slot's icon resource and
 * text, and the broadcasts the app sent. The pick helper takes the latest dialog, so it must run
 * right after the click that opened the picker.
 */
package com.taltelix.quicklocaleswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

	private FavoritesActivity open() {
		return (FavoritesActivity) TestSupport.openTab(0);
	}

	/** Picks the locale in the picker that is showing; gives the names it listed. */
	private static List<String> pick(String rawName) {
		// getLatestAlertDialog gives the dialog shown last. After a long press on a set slot, the
		// menu comes first and the picker only appears after the menu's item 0 is clicked.
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = picker.getListView().getAdapter();
		List<String> names = new ArrayList<String>();
		// Stays -1 when no listed item has that raw name.
		int position = -1;
		for (int i = 0; i < items.getCount(); i++) {
			LocaleInfo locale = (LocaleInfo) items.getItem(i);
			names.add(locale.toString());
			if (locale.getRawName().equals(rawName)) position = i;
		}
		// The click comes after the loop so every name is collected first. Idling the main looper
		// then runs whatever the click posted before the caller checks the results.
		shadowOf(picker).clickOnItem(position);
		shadowOf(Looper.getMainLooper()).idle();
		return names;
	}

	private static int iconOf(FavoritesActivity favorites, int id) {
		// getCreatedFromResId gives the drawable resource the icon was built from, so tests
		// compare R.drawable ids rather than images.
		return shadowOf(((ImageView) favorites.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String textOf(FavoritesActivity favorites, int id) {
		return ((TextView) favorites.findViewById(id)).getText().toString();
	}

	/**
	 * True if any broadcast sent so far in the test had the ACTION_UPDATE_NOTIFICATION action.
	 */
	private static boolean updateBroadcast() {
		for (Intent intent : shadowOf(TestSupport.app()).getBroadcastIntents()) {
			if (LocaleService.ACTION_UPDATE_NOTIFICATION.equals(intent.getAction())) return true;
		}
		return false;
	}

	@Test
	public void pickIntoAnEmptySlotStoresItAndRefusesADuplicate() {
		// Added before the tab opens, so the picker's list already holds it.
		QLSApp.addCustomLocale(TestSupport.app(), "pt_XX");
		FavoritesActivity favorites = open();

		favorites.findViewById(R.id.favorites_icon1).performClick();
		// The names returned are the labels the picker showed, checked just below.
		List<String> names = pick("fr_FR");
		// A language with several system countries shows its country, one with a single country
		// the language alone; custom locales are listed too
		assertTrue(names.contains("English (United States)"));
		assertTrue(names.contains("Deutsch"));
		assertTrue(names.contains("Português (pt_XX)"));
		// The slot keeps the locale's raw name, not its display name.
		assertEquals("fr_FR", TestSupport.prefs().getString(FavoritesActivity.KEY_FAVORITE1, null));
		assertEquals(R.drawable.fr, iconOf(favorites, R.id.favorites_icon1));
		assertEquals("Français (France)", textOf(favorites, R.id.favorites_text1));
		assertTrue(updateBroadcast());

		favorites.findViewById(R.id.favorites_icon2).performClick();
		pick("pt_XX");
		// A custom locale has no flag of its own, so the slot falls back to ICON_DEFAULT.
		assertEquals(FavoritesActivity.ICON_DEFAULT, iconOf(favorites, R.id.favorites_icon2));

		favorites.findViewById(R.id.favorites_icon3).performClick();
		// fr_FR already sits in slot 1, so slot 3 is refused with a toast and nothing is stored
		// for it.
		pick("fr_FR");
		assertEquals(favorites.getString(R.string.favorites_already_selected), ShadowToast.getTextOfLatestToast());
		assertFalse(TestSupport.prefs().contains(FavoritesActivity.KEY_FAVORITE3));
	}

	@Test
	public void tapOnASetSlotSwitchesToItsLocale() throws InterruptedException {
		// Marks the app as a system app; LocaleSwitchTest shows that otherwise the switch is
		// refused and the locale stays.
		TestSupport.installOnSystem();
		TestSupport.prefs().edit().putString(FavoritesActivity.KEY_FAVORITE2, "de_DE").commit();
		FavoritesActivity favorites = open();

		favorites.findViewById(R.id.favorites_icon2).performClick();
		// The switch completes on another thread, so the test polls the default locale before
		// asserting.
		TestSupport.awaitLocale(Locale.GERMANY);
		assertEquals(Locale.GERMANY, Locale.getDefault());
	}

	@Test
	public void longPressChangesOrDeletesASetSlotAndPicksForAnEmptyOne() {
		TestSupport.prefs().edit().putString(FavoritesActivity.KEY_FAVORITE1, "fr_FR").commit();
		FavoritesActivity favorites = open();

		// A long press on a set slot opens a menu: item 0 leads to the picker, item 1 clears the
		// slot.
		favorites.findViewById(R.id.favorites_icon1).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		pick("de_DE");
		assertEquals("de_DE", TestSupport.prefs().getString(FavoritesActivity.KEY_FAVORITE1, null));
		assertEquals(R.drawable.de, iconOf(favorites, R.id.favorites_icon1));

		favorites.findViewById(R.id.favorites_icon1).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Deleting removes the key and resets both the icon and the favorites_pick prompt text.
		assertFalse(TestSupport.prefs().contains(FavoritesActivity.KEY_FAVORITE1));
		assertEquals(FavoritesActivity.ICON_DEFAULT, iconOf(favorites, R.id.favorites_icon1));
		assertEquals(favorites.getString(R.string.favorites_pick), textOf(favorites, R.id.favorites_text1));

		// Slot 4 is empty, so a long press goes straight to the picker with no menu.
		favorites.findViewById(R.id.favorites_icon4).performLongClick();
		pick("en_GB");
		assertEquals("en_GB", TestSupport.prefs().getString(FavoritesActivity.KEY_FAVORITE4, null));
	}

	@Test
	public void tipNamesTheCurrentLocaleAndFollowsAConfigurationChange() {
		FavoritesActivity favorites = open();
		String prefix = favorites.getString(R.string.favorites_current_locale) + " ";
		// The test environment starts in en_US, as the tip shows before any change.
		assertEquals(prefix + "English (United States)", textOf(favorites, R.id.favorites_text_tip));

		// The copy keeps the rest of the configuration; only the locale changes, and
		// onConfigurationChanged is called directly instead of through a real change.
		Configuration config = new Configuration(favorites.getResources().getConfiguration());
		config.locale = Locale.FRANCE;
		favorites.onConfigurationChanged(config);
		assertEquals(prefix + "Français (France)", textOf(favorites, R.id.favorites_text_tip));
	}
}
