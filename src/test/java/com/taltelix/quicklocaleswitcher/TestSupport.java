package com.taltelix.quicklocaleswitcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: the app's start on a given tab, its settings and the locale switch. */
final class TestSupport {

	static Application app() {
		// Robolectric gives each test a new application, so settings and the system flag do not
		// carry over.
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Starts the app as the launcher does, with EXTRA_TAB, and gives the tab's activity. */
	static Activity openTab(int tab) {
		Intent intent = new Intent(app(), MainActivity.class).putExtra(MainActivity.EXTRA_TAB, tab);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** The host's "installed on /system" state. */
	static void installOnSystem() {
		// Changes the live flags of the app's ApplicationInfo, which the locale switch reads.
		app().getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
	}

	/** The switch runs on its own thread after 500 ms: waits for it, then runs the main looper. */
	static void awaitLocale(Locale expected) throws InterruptedException {
		// Waits at most 5 s (250 × 20 ms) and does not fail here; the caller asserts the locale.
		for (int i = 0; i < 250 && !expected.equals(Locale.getDefault()); i++) {
			Thread.sleep(20);
		}
		// Runs what the switch queued on the main thread, such as its toast.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
