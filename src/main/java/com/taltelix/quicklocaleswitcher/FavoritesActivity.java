package com.taltelix.quicklocaleswitcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shows six favorite locale slots; each slot's chosen raw locale name is stored in the default
 * shared preferences under its KEY_FAVORITE key, and a missing entry reads as KEY_NOTSET.
 */
public class FavoritesActivity extends Activity implements View.OnClickListener, View.OnLongClickListener
{
		
	public static final String KEY_FAVORITE1 = "Favorite 1";
	public static final String KEY_FAVORITE2 = "Favorite 2";
	public static final String KEY_FAVORITE3 = "Favorite 3";
	public static final String KEY_FAVORITE4 = "Favorite 4";
	public static final String KEY_FAVORITE5 = "Favorite 5";
	public static final String KEY_FAVORITE6 = "Favorite 6";
	/**
	 * Default passed to getString so an unset slot can be told apart from a stored locale; a
	 * locale literally stored as this value would count as unset.
	 */
	public static final String KEY_NOTSET = "notset";
	public static final int ICON_DEFAULT = R.drawable.world;
	public static final int ICON_DEFAULT_SMALL = R.drawable.world_small;
	
	private static final String TAG_KEY = "key";
	private static final String TAG_TXT = "txt";


	private ImageView mIconFavorite1;
	private ImageView mIconFavorite2;
	private ImageView mIconFavorite3;
	private ImageView mIconFavorite4;
	private ImageView mIconFavorite5;
	private ImageView mIconFavorite6;
	
	private TextView mTextFavorite1;
	private TextView mTextFavorite2;
	private TextView mTextFavorite3;
	private TextView mTextFavorite4;
	private TextView mTextFavorite5;
	private TextView mTextFavorite6;
	
	private TextView mTextTip;
	
	private ArrayList<ImageView> mFavorites;
	private SharedPreferences mPrefs;
	
	private Locale mCurrentLocale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		   
		// Get the user's previous favorites
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);	
		
		// Set-up the layout
		mCurrentLocale = Locale.getDefault();
		// Runs here and again in onResume, so the content view is inflated twice on first start.
		setupLayout();	
	}
 
	@Override
	protected void onResume() {
	    super.onResume();
	    // The layout is rebuilt on every resume so the icons and labels pick up favorites changed
	    // elsewhere.
	    setupLayout();
	    updateFavorites();
	    updateTip();
	}
	
	@Override  
	public void onConfigurationChanged(Configuration newConfig) 
	{  
	    super.onConfigurationChanged(newConfig);  
	    Log.d("Favorites activity config changed");
	    // The locale field is replaced only when it differs, and the layout is reloaded either way
	    // so resources resolve for the new configuration.
	    if(!newConfig.locale.equals(mCurrentLocale)) 
	    {
	        Log.v("Configuration changed. Locale is " + newConfig.locale.toString());
	        mCurrentLocale = newConfig.locale;        
	    }
	    setupLayout();
	    updateFavorites();
	    updateTip();
	}

	/** 
	 * Grab handles to all the views in the layout.
	 * Set up clickable icons.
	 */	  
	private void setupLayout()
	{
		// setContentView replaces every view, so all handles and the mFavorites list must be
		// refetched after it; old listeners and tags go with the old views.
		setContentView(R.layout.favorites);
	
		mIconFavorite1 = (ImageView)findViewById(R.id.favorites_icon1);
		mIconFavorite2 = (ImageView)findViewById(R.id.favorites_icon2);
		mIconFavorite3 = (ImageView)findViewById(R.id.favorites_icon3);
		mIconFavorite4 = (ImageView)findViewById(R.id.favorites_icon4);
		mIconFavorite5 = (ImageView)findViewById(R.id.favorites_icon5);
		mIconFavorite6 = (ImageView)findViewById(R.id.favorites_icon6);
		
		mTextFavorite1 = (TextView)findViewById(R.id.favorites_text1);
		mTextFavorite2 = (TextView)findViewById(R.id.favorites_text2);
		mTextFavorite3 = (TextView)findViewById(R.id.favorites_text3);
		mTextFavorite4 = (TextView)findViewById(R.id.favorites_text4);
		mTextFavorite5 = (TextView)findViewById(R.id.favorites_text5);
		mTextFavorite6 = (TextView)findViewById(R.id.favorites_text6);
		
		// The list order sets the order in which the duplicate check and updateFavorites visit the
		// slots.
		mFavorites = new ArrayList<ImageView>();
		mFavorites.add(mIconFavorite1);
		mFavorites.add(mIconFavorite2);
		mFavorites.add(mIconFavorite3);
		mFavorites.add(mIconFavorite4);
		mFavorites.add(mIconFavorite5);
		mFavorites.add(mIconFavorite6);
		
		setupIcon(mIconFavorite1, mTextFavorite1, KEY_FAVORITE1);
		setupIcon(mIconFavorite2, mTextFavorite2, KEY_FAVORITE2); 
		setupIcon(mIconFavorite3, mTextFavorite3, KEY_FAVORITE3);
		setupIcon(mIconFavorite4, mTextFavorite4, KEY_FAVORITE4);
		setupIcon(mIconFavorite5, mTextFavorite5, KEY_FAVORITE5);
		setupIcon(mIconFavorite6, mTextFavorite6, KEY_FAVORITE6);
		
		mTextTip = (TextView)findViewById(R.id.favorites_text_tip);
	}
	
	/**
	 * Add's some tags to each favorite icon. Those tags being:
	 * 
	 * 1) The preference key associated with each of the favorites (KEY_FAVORITE1 to KEY_FAVORITE6)
	 * 2) The TextView showing the name of the locale
	 * 
	 * This method also registers the click listeners on the icon.
	 */
	private void setupIcon(ImageView v, TextView txt, String key)
	{
		// Each icon carries its preference key and its label, so one shared click handler can
		// serve all six slots.
		HashMap<String, Object> tags = new HashMap<String, Object>();
		tags.put(TAG_KEY, key);
		tags.put(TAG_TXT, txt);
		v.setTag(tags);
		
		v.setOnClickListener(this);
		v.setOnLongClickListener(this);
	}

	
	/**
	 * onClick
	 * 
	 * Handles the user's short-click on the icon. If the icon has a favorite setup, switch
	 * to that locale. If favorite has not been set, show the dialog to pick one.
	 */

	 
	public void onClick(View v) 
	{
		// Assumes the tag set by setupIcon; a view without that tag would fail here.
		HashMap<String, Object> tags = (HashMap<String, Object>)v.getTag();
		String key = (String)tags.get(TAG_KEY);
		if(key != null && isFavoriteSet(key))
		{
			String locale = mPrefs.getString(key, KEY_NOTSET);
			LocaleInfo localeInfo = new LocaleInfo(locale);
			QLSApp.changeLocale(this, localeInfo.getRawName(), localeInfo.toString());
		}
		else
		{
			showSetLocaleDialog(key);
		}
	}
	
	/**
	 * onLongClick
	 * 
	 * This handles the long-click of the user. If a favorite is already set in that slot, 
	 * the long-click displays these options:
	 * 
	 * 1) Change the favorite
	 * 2) Remove the favorite
	 * 
	 * If no favorite is setup, the long-click will just give the standard dialog box (i.e. short-click)
	 */
	public boolean onLongClick(View v) 
	{
		HashMap<String, Object> tags = (HashMap<String, Object>)v.getTag();
		String key = (String)tags.get(TAG_KEY);		
		
		if(key != null)
		{
			if(isFavoriteSet(key))
			{
				showLongClickDialog(key);
			}
			else
			{
				showSetLocaleDialog(key);
			}
		}
		return true;
	}
	
	/** 
	 * showLongClickDialog()
	 * 
	 * When the user long clicks on an icon with a favorite set, they can edit the
	 * particular slot they clicked on (i.e. overwrite it) or remove the favorite
	 */
	private void showLongClickDialog(final String key)
	{
		final CharSequence[] choices = {getString(R.string.favorites_change), getString(R.string.favorites_delete)}; 

		// Takes the last character of the key as the slot number, e.g. "Favorite 3" gives "3";
		// this relies on fewer than ten slots.
		String title = getString(R.string.favorites_dialog_title) + " " + key.substring(key.length() - 1, key.length());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setItems(choices, new DialogInterface.OnClickListener(){
		    public void onClick(DialogInterface dialog, int item) {
		    	// Item 1 is the second choice, delete; any other item opens the picker to
		    	// overwrite the slot.
		    	if(item == 1) resetFavorite(key);
		    	else showSetLocaleDialog(key);
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	
	/** 
	 * showSetLocaleDialog()
	 * 
	 * Show's a chooser dialog listing the available locales, backed by an ArrayAdapter.
	 */
	private void showSetLocaleDialog(final String key)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.favorites_pick));
		final ArrayAdapter<LocaleInfo> locales = QLSApp.getLocalesAdapter(this);
		builder.setAdapter(locales, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int which) 
		    {
				// This inner loop redeclares key, so inside it key means the slot being checked;
				// the save further down uses the outer key of the slot that was clicked.
				String new_locale = locales.getItem(which).getRawName();
				
				// Check to see if user has already selected the new locale
				boolean favorite_exists = false;
				for(ImageView favorite: mFavorites)
				{
					HashMap<String, Object> tags = (HashMap<String, Object>)favorite.getTag();
					String key = (String)tags.get(TAG_KEY);
					String locale = mPrefs.getString(key, KEY_NOTSET);
					// The comparison ignores case, so the same locale cannot sit in two slots,
					// even when the picked slot already holds it.
					if(locale.equalsIgnoreCase(new_locale))
					{
						Log.v("Trying to add a favorite that already exists. Aborting");
						Toast.makeText(getApplicationContext(), 
			        			   getString(R.string.favorites_already_selected), Toast.LENGTH_SHORT).show();
						favorite_exists = true;
						break;
					}
				}
				
				if(!favorite_exists)
				{
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString(key, new_locale);
					// commit writes synchronously, so the broadcast that follows sees the new
					// value.
					editor.commit();
					updateFavorites();
					// The broadcast asks the notification side to redraw after the stored
					// favorites change.
					updateNotificationService();
				}
		    }
		});
        AlertDialog dialog = builder.create();        
        dialog.show();	
	}
	
	/**
	 *  updateFavorites()
	 *  
	 *  When the user sets each favorite, the icon should now correspond to the home
	 *  country of the locale that the user favorites.
	 */
	private void updateFavorites()
	{
		// count is incremented but never read.
		int count = 0;
		for(ImageView favorite: mFavorites)
		{
			HashMap<String, Object> tags = (HashMap<String, Object>)favorite.getTag();
			String key = (String)tags.get(TAG_KEY);
			TextView txt = (TextView)tags.get(TAG_TXT);
			if(key != null && isFavoriteSet(key))
			{
				int resource = getIconResource(key);
				favorite.setImageResource(resource);
				if(txt != null) 
				{
					String locale = mPrefs.getString(key, KEY_NOTSET);
					txt.setText(QLSApp.getLocaleDisplayName(locale));
				}
				count++;
			}
			else
			{
				// An unset slot goes back to the globe icon and the pick prompt, which clears a
				// label left over from a removed favorite.
				if(key != null) 
				{
					favorite.setImageResource(ICON_DEFAULT);
					if(txt != null) txt.setText(R.string.favorites_pick);
				}
			}
		}
	}
	
	
	/**
	 * getIconResource()
	 * 
	 * This method will return the drawable resource named after the favorite locale's
	 * country code, or the default icon if there is none.
	 */
	private int getIconResource(String key)
	{
		int resid;
		if(mPrefs.getString(key, KEY_NOTSET).equals(KEY_NOTSET)) resid = ICON_DEFAULT;
		else
		{
			String loc = mPrefs.getString(key, KEY_NOTSET);
			LocaleInfo locale = new LocaleInfo(loc);
			String country = locale.getCountry();
			// Only a two-letter country is used, looked up as a drawable of the same name, e.g.
			// country "fr" looks up drawable/fr; if there is no country or no such drawable, the
			// default icon is returned.
			if(country != null && country.length() == 2)
			{
				String uri = "drawable/" + country;
				// getIdentifier returns 0 when no drawable has that name.
				resid = getResources().getIdentifier(uri, null, this.getPackageName());	
				if(resid != 0) return resid;
			}

			resid = ICON_DEFAULT;
		}
		
		return resid;
	}
	
	private void resetFavorite(String key)
	{
		if(isFavoriteSet(key))
		{
			for(ImageView favorite: mFavorites)
			{
				HashMap<String, Object> tags = (HashMap<String, Object>)favorite.getTag();
				String favorite_key = (String)tags.get(TAG_KEY);
				// The preference is removed inside the loop only for the slot whose key matches,
				// so it runs once per matching slot.
				if(favorite_key.equals(key)) 
				{
					mPrefs.edit().remove(key).commit();
					updateNotificationService();
					updateFavorites();
				}
			}
		}
	}
	
	private Boolean isFavoriteSet(String key)
	{
		if(!mPrefs.getString(key, KEY_NOTSET).equals(KEY_NOTSET)) 
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private void updateNotificationService()
	{
		// The action string must match what the notification receiver listens for.
		Intent i = new Intent(LocaleService.ACTION_UPDATE_NOTIFICATION);
		FavoritesActivity.this.sendBroadcast(i);
	}
	
	private void updateTip()
	{
		if(mCurrentLocale != null)
		{
			// Rebuilds a LocaleInfo from the Locale's string, e.g. "en_US", so the tip uses the
			// same display rules as the lists.
			LocaleInfo localeInfo = new LocaleInfo(mCurrentLocale.toString());
			
			mTextTip.setText(getString(R.string.favorites_current_locale) + " " + localeInfo.toString());
			mTextTip.setVisibility(View.VISIBLE);
		}
		else
		{
			mTextTip.setVisibility(View.INVISIBLE);
		}
	}
}
