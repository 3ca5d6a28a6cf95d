/*
 * Hosts the app's favorites, locales and settings screens as tabs, and at start-up decides whether
 * to launch the background locale service and show the one-time system-install alert. onCreate
 * prepares the tabs for old platforms, builds them, then applies any tab index carried by the
 * launching intent; onNewIntent repeats that last step when the running activity receives a new
 * intent. The first-run, notification and alert flags all live in the default shared preferences,
 * using the settings screen's keys for the first two.
 */
package com.taltelix.quicklocaleswitcher;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

public class MainActivity extends TabActivity {
	
	/**
	 * Intent extra holding a tab index: 0 favorites, 1 locales, 2 settings, in the order setupTabs
	 * adds them.
	 */
	public final static String EXTRA_TAB = "com.taltelix.quicklocaleswitcher.EXTRA_TAB";
	/**
	 * Preference key recording that the system-install alert has already been shown once.
	 */
	private final static String kRootAlertShown = "root.alertshown";
	
	private TabHost mTabHost;	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Log.v("Main activity created");
		
		setContentView(R.layout.main);

		// Runs before setupTabs, whose clearAllTabs call then removes any placeholder tab added
		// here.
		fixTabsForEclair();
		setupTabs();
		
		//If we were asked to open a particular tab, do it
		updateTab(getIntent());
		
		// Launch service on first run, or again when the notification is enabled
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Boolean hasRun 			= prefs.getBoolean(SettingsActivity.KEY_HASRUN, false);
		Boolean notifEnabled 	= prefs.getBoolean(SettingsActivity.KEY_NOTIFICATION, false);
		// Example: on a fresh install hasRun is false, so the service starts once; afterwards it
		// starts on each creation only while the notification setting is on.
		if (!hasRun || notifEnabled)
		{
			startService(new Intent(this, LocaleService.class));
			// commit writes synchronously, so the flag is stored before onCreate continues.
			prefs.edit().putBoolean(SettingsActivity.KEY_HASRUN, true).commit();
		}
		
		// Display alert on 4.2+ devices
		if (shouldDisplayRootAlert()) {
			displayRootAlert();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.v("Main Activity config changed");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
	    Log.d("On new Intent, set the current tab according to the intent data");
		// getIntent is not replaced here, so later getIntent calls still return the intent that
		// created the activity.
		updateTab(intent);      		
	    super.onNewIntent(intent);
	}
	
	private void updateTab(Intent intent)
	{
		// Without the extra, or with no intent at all, the current tab is left as it is.
		if (intent != null && intent.hasExtra(MainActivity.EXTRA_TAB)) 
		{	    	
			int tabId = intent.getIntExtra(MainActivity.EXTRA_TAB, 0);
			mTabHost.setCurrentTab(tabId);
	    }		
	}
	
	private void setupTabs()
	{
		if (mTabHost == null)
		{
			// Fetched once and kept, so repeated setup calls reuse the same host.
			mTabHost = getTabHost();
		}
		
	    // Clear any existing tabs before adding them again
	    mTabHost.clearAllTabs();
	    
	    // Reusable
	    Resources res = getResources(); // Resource object to get Drawables
 
	    // Favorites
	    Intent tab_intent = new Intent().setClass(this, FavoritesActivity.class);	    
	    TabSpec tab_spec = mTabHost.newTabSpec("favorites").setIndicator(getString(R.string.tab_favorites),
	                      res.getDrawable(R.drawable.ic_menu_favorite))
	                      .setContent(tab_intent);
	    mTabHost.addTab(tab_spec);
	    
	    // Locales
	    tab_intent = new Intent().setClass(this, LocalesActivity.class);
	    tab_spec = mTabHost.newTabSpec("activity").setIndicator(getString(R.string.tab_locales),
	                      res.getDrawable(R.drawable.globe))
	                      .setContent(tab_intent);
	    mTabHost.addTab(tab_spec);
	    
	    // Settings
	    tab_intent = new Intent().setClass(this, SettingsActivity.class);
	    tab_spec = mTabHost.newTabSpec("settings").setIndicator(getString(R.string.tab_settings),
	                      res.getDrawable(R.drawable.ic_menu_preferences))
	                      .setContent(tab_intent);
	    mTabHost.addTab(tab_spec);
	    
	    // Favorites is the default tab; onCreate may switch it straight after through updateTab.
	    mTabHost.setCurrentTab(0);	
	}
	
	/*
	 * On eclair (API 7) and below, adds an empty placeholder tab
	 */ 
	private void fixTabsForEclair()
	{
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) 
	    {
	    	Log.d("Running a higher version than 2.1 (eclair/7)");
	    } 
	    else 
	    {
	    	Log.d("Running a lower version than 2.1 (eclair/7)");
	        // The placeholder has an empty label and shows the main_cell view instead of an
	        // activity.
	        getTabHost().addTab(getTabHost().newTabSpec("eclairfix").setIndicator("").setContent(R.id.main_cell));
	    }
	}
	
	/*
	 * Returns true only once, on 4.2+ devices, so the alert about the app needing
	 * to be installed in /system/app is shown a single time
	 */
	private Boolean shouldDisplayRootAlert()
	{
		// Only for devices >= 4.2
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) 
	    {
			return false;
	    } 
	    else 
	    {   
		    final SharedPreferences prefs 		 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    Boolean hasAlertBeenShown			 = prefs.getBoolean(kRootAlertShown, false);
		    
		    if (!hasAlertBeenShown)
		    {
		    	// Update preference file with flag
		    	SharedPreferences.Editor prefsEditor = prefs.edit();
		    	prefsEditor.putBoolean(kRootAlertShown, true);
		    	prefsEditor.commit();
		    	return true;		    	
		    }
		    else
		    {
		    	return false;
		    }
	    }
	}
	
	private void displayRootAlert()
	{
		QLSApp.displaySystemAlert(this);
	}	
}
