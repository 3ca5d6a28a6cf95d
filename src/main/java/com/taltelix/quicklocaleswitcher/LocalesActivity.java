/*
 * Shows all known locales in a grid and lets the user switch to one, delete a custom one, or add a
 * new custom one. The list comes from QLSApp.getAllLocales and is held in mLocales, which the
 * inner adapter reads directly. After any successful add or remove, the field is reloaded and the
 * adapter is notified so the grid redraws. A tap on a cell calls QLSApp.changeLocale, a long press
 * opens a delete menu, and a tap on the custom-locale label opens an input dialog for a two-letter
 * language and a two-letter country.
 */
package com.taltelix.quicklocaleswitcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Display the list of supported locales, and allows the user to manage custom
 * locales, and to switch to another locale.
 *
 */
public class LocalesActivity extends Activity implements OnItemClickListener, OnClickListener, OnItemLongClickListener {

	private GridView mGridView;
	/**
	 * Shared with ImageAdapter by reference through the outer instance, so replacing this field
	 * before notifyDataSetChanged is all the adapter needs to show new contents.
	 */
	private List<LocaleInfo> mLocales;
	private ImageAdapter mAdapter;

	private TextView mViewCustomLocale;
	/**
	 * Remembered so the language field's focus listener can reach the dialog window. It stays null
	 * until the dialog is first created.
	 */
	private AlertDialog mDialog;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locales);
        
        mGridView = (GridView)findViewById(R.id.locales_grid);
        
        this.mLocales = QLSApp.getAllLocales(this);
        
        this.mAdapter = new ImageAdapter(this);
        this.mGridView.setAdapter(this.mAdapter);
        this.mGridView.setOnItemClickListener(this);
        this.mGridView.setOnItemLongClickListener(this);
        
        this.mViewCustomLocale = (TextView)this.findViewById(R.id.locales_custom);
        this.mViewCustomLocale.setText(this.getString(R.string.locales_add_custom));
        this.mViewCustomLocale.setOnClickListener(this);
        this.mViewCustomLocale.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Keeps the label's selected state equal to its focus state.
				v.setSelected(hasFocus);
			}
		});
    }
    
	class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return LocalesActivity.this.mLocales.size();
		}

		/**
		 * The grid listeners look up mLocales by position themselves, so getItem and getItemId are
		 * never relied on.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// Create a new item view for each locale referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final LocaleInfo localeInfo = LocalesActivity.this.mLocales.get(position);
			final String country = localeInfo.getCountry();
			final String displayName = localeInfo.getDisplayLanguage();
			LayoutInflater layoutInflater = getLayoutInflater();
			// A new view is inflated for every call and convertView is not reused.
			View view = layoutInflater.inflate(R.layout.locales_item, null);
			final ImageView itemImage = (ImageView) view.findViewById(R.id.grid_item_image);
					
			// Looks up a "<country>_small" drawable. world_small is used when the country is
			// missing, is not two characters long, or has no matching resource.
			if (country != null && country.length() == 2) {
				String uri = "drawable/" + country + "_small";
				int resourceId = getResources().getIdentifier(uri, null, getPackageName());
				if (resourceId == 0) {
					// Default to world
					itemImage.setImageResource(R.drawable.world_small);
				} else {
					itemImage.setImageResource(getResources().getIdentifier(uri, null, getPackageName()));
				}
			} else {
				itemImage.setImageResource(R.drawable.world_small);
			}
						
			final TextView itemText = (TextView) view.findViewById(R.id.grid_item_label);	
			if (displayName != null) {
				itemText.setText(displayName);		 
			}		
			// Custom locales are drawn in blue so they can be told apart from the built-in ones,
			// which cannot be deleted.
			if (localeInfo.isCustom()) {
				itemText.setTextColor(Color.BLUE);
			}

			return view;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		LocaleInfo locale = this.mLocales.get(position);
		QLSApp.changeLocale(this, locale.getRawName(), locale.toString());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		// Display a popup in order to remove this locale from the list
		final LocaleInfo locale = this.mLocales.get(position);
		String[] choices = {this.getString(R.string.locales_delete)};
		String title = locale.toString();
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(title);
	    builder.setItems(choices, new DialogInterface.OnClickListener() {
	    	// When the user selects an item from the choice
	    	public void onClick(DialogInterface dialog, int item) {
	    		// The menu has a single choice, so item is not checked. Non-custom locales only
	    		// get a toast, and a failed removal shows nothing.
	    		if (!locale.isCustom()) {
	    			Toast.makeText(getApplicationContext(), LocalesActivity.this.getString(R.string.locales_cant_remove), Toast.LENGTH_SHORT).show();
	    		} else if (QLSApp.removeCustomLocale(getApplicationContext(), locale.getRawName())) {
	    			mLocales = QLSApp.getAllLocales(getApplicationContext());
	    			mAdapter.notifyDataSetChanged();
	    			// Display a notification confirming
	    			Toast.makeText(getApplicationContext(), locale.getDisplayName() + " " 
	    					+ LocalesActivity.this.getString(R.string.locales_deleted), Toast.LENGTH_SHORT).show();
	    		}
	    	}
	    });
	    AlertDialog dialog = builder.create();
	    dialog.show();
		// Returning true consumes the long press, so onItemClick is not also fired for it.
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v == this.mViewCustomLocale) {
			// Display a dialog box that allow the user to input a custom locale
			
			LayoutInflater li = getLayoutInflater();
			View view = li.inflate(R.layout.custom_locale_dialog, null);
			
			final EditText textLanguage = (EditText)view.findViewById(R.id.custom_locale_text_lang);
			final EditText textCountry = (EditText)view.findViewById(R.id.custom_locale_text_country);
			// One filter array is shared by both fields. Any inserted chunk that contains a
			// non-letter is rejected whole by returning "", and null accepts it unchanged.
			// Character.isLetter also accepts non-ASCII letters. LengthFilter(2) caps each field
			// at two characters.
			InputFilter[] filters = new InputFilter[] { new InputFilter() {

				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					for (int i = start; i < end; i++) {
							// Only allow letters
					    if (!Character.isLetter(source.charAt(i))) {
					     return "";
					    }
					}
					return null;
				}
			}, new InputFilter.LengthFilter(2)};

			textLanguage.setFilters(filters);
			textCountry.setFilters(filters);
			textLanguage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Forces the soft keyboard to stay visible while the language field has focus.
					if (hasFocus && mDialog != null) {
						mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.getString(R.string.locales_custom_title));
			builder.setView(view);
			builder.setPositiveButton(this.getString(R.string.buttons_ok), new DialogInterface.OnClickListener() {
					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String lang = textLanguage.getText().toString();
					String country = textCountry.getText().toString();
					// Both parts must be exactly two letters and are joined in the case they were
					// typed. For example, "fr" and "CA" give "fr_CA".
					if (lang.length() == 2 && country.length() == 2) {
						String locale = lang + "_" + country;
						Log.v("Adding a custom locale : " + locale);
						// A false result is reported as the locale already existing.
						if (QLSApp.addCustomLocale(getApplicationContext(), locale)) {
							mLocales = QLSApp.getAllLocales(getApplicationContext());
							mAdapter.notifyDataSetChanged();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.locales_already_exists), Toast.LENGTH_SHORT).show();
						}
					} else {
						Log.e("Error : Custom locale isn't correct");
	    			Toast.makeText(getApplicationContext(), getString(R.string.locales_custom_nogood), Toast.LENGTH_SHORT).show();
					}
				}
			});
			builder.setNegativeButton(this.getString(R.string.buttons_cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Close the dialog (do nothing)
				}
			});
			this.mDialog = builder.create();
	    this.mDialog.show();
		}
	}
}
