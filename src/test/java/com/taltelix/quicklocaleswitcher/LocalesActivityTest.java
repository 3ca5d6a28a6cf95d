/*
 * Checks the locales tab: a grid of every system locale plus the custom ones, sorted by label;
 * adding a custom locale through a dialog; deleting one by long press; and switching by a tap.
 * open starts tab 1 and keeps the activity and grid in fields, so every helper needs open first.
 * Helpers find a locale's grid position from QLSApp.getAllLocales. They then build its cell with
 * the adapter's getView to read the label, its colour and the image.
 */
package com.taltelix.quicklocaleswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalesActivityTest {

	private LocalesActivity locales;
	private GridView grid;

	private void open() {
		locales = (LocalesActivity) TestSupport.openTab(1);
		grid = (GridView) locales.findViewById(R.id.locales_grid);
	}

	/** The grid's position of a locale: the app lists QLSApp.getAllLocales in its order. */
	private int position(String rawName) {
		// Relies on the grid listing getAllLocales in the same order; a raw name not in it fails
		// the test.
		List<LocaleInfo> all = QLSApp.getAllLocales(TestSupport.app());
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i).getRawName().equals(rawName)) return i;
		}
		throw new AssertionError(rawName + " is not listed");
	}

	private View item(String rawName) {
		// A null convertView makes the adapter build a fresh cell rather than reuse one.
		return grid.getAdapter().getView(position(rawName), null, grid);
	}

	private static int imageOf(View item) {
		return shadowOf(((ImageView) item.findViewById(R.id.grid_item_image)).getDrawable()).getCreatedFromResId();
	}

	private static TextView labelOf(View item) {
		return (TextView) item.findViewById(R.id.grid_item_label);
	}

	private void addCustom(String language, String country) {
		locales.findViewById(R.id.locales_custom).performClick();
		// The dialog opened by the custom button is the latest one; both fields are filled before
		// the positive button is pressed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.custom_locale_text_lang)).setText(language);
		((EditText) dialog.findViewById(R.id.custom_locale_text_country)).setText(country);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void longPressAndDelete(String rawName) {
		// The long-click listener is called directly with a null view; menu item 0 is delete.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position(rawName), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gridListsEverySystemLocaleByNameWithItsSmallFlagAndCustomOnesInBlue() {
		QLSApp.addCustomLocale(TestSupport.app(), "pt_XX");
		open();

		// Counts the system asset locales whose tags have at least five characters: "en-US" has
		// five, "en" only two. The extra one in the grid is pt_XX.
		long system = Arrays.stream(Resources.getSystem().getAssets().getLocales()).filter(tag -> tag.length() >= 5).count();
		assertEquals(system + 1, grid.getAdapter().getCount());
		String previous = "";
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			String label = labelOf(grid.getAdapter().getView(i, null, grid)).getText().toString();
			// Uses the Collator of the default locale. Each label must not sort before the one
			// above it, and the empty string starts the chain.
			assertTrue(previous + " before " + label, Collator.getInstance().compare(previous, label) <= 0);
			previous = label;
		}
		View us = item("en_US");
		// A system locale's cell shows its language alone.
		assertEquals("English", labelOf(us).getText().toString());
		assertEquals(R.drawable.us_small, imageOf(us));
		// en_XA gets the world image, as a custom locale does.
		assertEquals(R.drawable.world_small, imageOf(item("en_XA")));
		assertNotEquals(Color.BLUE, labelOf(us).getCurrentTextColor());
		View custom = item("pt_XX");
		// Custom locales are told apart from system ones by a blue label.
		assertEquals(Color.BLUE, labelOf(custom).getCurrentTextColor());
		assertEquals(R.drawable.world_small, imageOf(custom));
	}

	@Test
	public void addCustomSavesAGoodPairAndRefusesABadOrExistingOne() {
		open();
		int before = grid.getAdapter().getCount();

		addCustom("pt", "XX");
		assertEquals(Collections.singletonList("pt_XX"), QLSApp.getCustomLocales(TestSupport.app()));
		assertEquals(before + 1, grid.getAdapter().getCount());
		assertEquals(Color.BLUE, labelOf(item("pt_XX")).getCurrentTextColor());

		// A one-letter language is rejected as not good. pt_BR already exists among the system
		// locales, and pt_XX was just added, so both are refused.
		addCustom("p", "XX");
		assertEquals(locales.getString(R.string.locales_custom_nogood), ShadowToast.getTextOfLatestToast());
		addCustom("pt", "BR");
		assertEquals(locales.getString(R.string.locales_already_exists), ShadowToast.getTextOfLatestToast());
		// Cleared so the next check cannot pass on the previous toast, which had the same text.
		ShadowToast.reset();
		addCustom("pt", "XX");
		assertEquals(locales.getString(R.string.locales_already_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonList("pt_XX"), QLSApp.getCustomLocales(TestSupport.app()));
		assertEquals(before + 1, grid.getAdapter().getCount());
	}

	@Test
	public void deleteRemovesACustomLocaleButNoSystemOne() {
		QLSApp.addCustomLocale(TestSupport.app(), "pt_XX");
		open();
		int before = grid.getAdapter().getCount();

		longPressAndDelete("pt_XX");
		assertEquals(Collections.emptyList(), QLSApp.getCustomLocales(TestSupport.app()));
		assertEquals(before - 1, grid.getAdapter().getCount());
		assertEquals("Português (pt_XX) " + locales.getString(R.string.locales_deleted), ShadowToast.getTextOfLatestToast());

		// A system locale cannot be removed: the toast says so and the count stays.
		longPressAndDelete("en_US");
		assertEquals(locales.getString(R.string.locales_cant_remove), ShadowToast.getTextOfLatestToast());
		assertEquals(before - 1, grid.getAdapter().getCount());
	}

	@Test
	public void tapSwitchesToThatLocale() throws InterruptedException {
		TestSupport.installOnSystem();
		open();

		// Clicks the item at fr_FR's position with a null view, as the grid's item click listener
		// receives it.
		grid.performItemClick(null, position("fr_FR"), 0);
		TestSupport.awaitLocale(Locale.FRANCE);
		assertEquals(Locale.FRANCE, Locale.getDefault());
	}
}
