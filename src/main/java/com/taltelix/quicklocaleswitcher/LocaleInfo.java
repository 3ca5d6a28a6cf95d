/*
 * Wraps a raw locale string such as "en_US" or "fr", splitting it into language and country codes
 * and building title-cased native display names through java.util.Locale and LocaleUtils. toString
 * chooses between the language-only name and the full name by asking shouldDisplayCountry. That
 * method counts how many entries in a lazily built, statically cached language list share the
 * language. The list mixes five-character system asset locales with custom locales from QLSApp,
 * and updateLanguageList rebuilds it. compareTo orders instances by display language using one
 * shared Collator.
 */
package com.taltelix.quicklocaleswitcher;

import android.content.res.Resources;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

public class LocaleInfo implements Comparable<LocaleInfo> 
{
	static final Collator sCollator = Collator.getInstance();
	    
	private String mRawName;
	private String mLanguage;
	private String mCountry;
	private String mDisplayName;
	private String mDisplayLanguage;
	private String mDisplayCountry;
	private Boolean isCustom;
	
	private static ArrayList<String> languageList = null;
	
	public LocaleInfo(String rawName) 
	{
		mRawName = rawName;
		// Longer strings need an underscore, e.g. "en_US" gives language "en" and country "us";
		// without one, such as "eng", only the raw name is kept and every code and name stays
		// null.
		if(rawName != null && rawName.length() > 2)
		{
				if(rawName.contains("_"))
			{
				mLanguage = rawName.split("_")[0].toLowerCase();
				mCountry = rawName.split("_")[1].toLowerCase();
				Locale l = new Locale(mLanguage, mCountry);
				
				// Set up the names 
				mDisplayName = LocaleUtils.toTitleCase(l.getDisplayName(l));
				mDisplayLanguage = LocaleUtils.toTitleCase(l.getDisplayLanguage(l));
				mDisplayCountry = LocaleUtils.toTitleCase(l.getDisplayCountry(l));
			}
		}
		else if(rawName != null && rawName.length() == 2)
		{
			// A two-character string is taken as a bare language code, so mCountry and
			// mDisplayCountry stay null.
			mLanguage = rawName;
			Locale l = new Locale(mLanguage);
			
			// Set up the names 
			mDisplayName = LocaleUtils.toTitleCase(l.getDisplayName(l));
			mDisplayLanguage = LocaleUtils.toTitleCase(l.getDisplayLanguage(l));	
		}
		
		isCustom = false;
	}
	
	public LocaleInfo(String rawName, Boolean custom)
	{
		this(rawName);
		isCustom = custom;
	}
	
	public String getRawName() { return mRawName; }
	public String getCountry() { return mCountry; }	
	public String getLanguage() { return mLanguage; }
	public String getDisplayLanguage() { 
		
		if(mDisplayLanguage == null)
		{
			return null; 
		}
		else
		{
			// When LocaleUtils reports the display language as a code rather than a name, the raw
			// name is returned instead.
			if(LocaleUtils.isLanguageOrCountryCode(mDisplayLanguage))
			{
				return mRawName;
			}
			else
			{
				return mDisplayLanguage;
			}
		}
	}
	public String getDisplayName() 				
	{
		Log.d("mDisplayLanguage : " + mDisplayLanguage);
		Log.d("mDisplayCountry : " + mDisplayCountry);
		// Falls back step by step: the raw name if the language name looks like a code, "Language
		// (raw)" if only the country name does, otherwise the full display name.
		if(LocaleUtils.isLanguageOrCountryCode(mDisplayLanguage))
		{
			return mRawName;
		}
		else
		{
			if(LocaleUtils.isLanguageOrCountryCode(mDisplayCountry))
			{
				return (mDisplayLanguage + " (" + mRawName + ")");
			}
			else
			{
				return mDisplayName;
			}
		}
	}
	
	public Boolean isCustom() { return isCustom; }
	
	   @Override
       public String toString() 
	   {
           Log.d("toString..  raw name : " + mRawName);
           
           // The country is shown only when at least two known locales share this language, e.g.
           // "en_US" and "en_GB" both contribute "en".
           if(shouldDisplayCountry(mLanguage))
		   {
        	   return getDisplayName();
		   }
           else
		   {
        	   return getDisplayLanguage();
		   }
	   }
	   
	   
	   /** 
	    *  shouldDisplayCountry
	    *  
	    *  A simple utility function to test if we should present just the language name
	    *  in some list, or if we should include the country name in our result
	    */
	   public static Boolean shouldDisplayCountry(String language)
	   {
		   // Built once on first use and kept in the static field; later changes to custom locales
		   // are seen only after updateLanguageList.
		   if(languageList == null) languageList = getLanguageList();
		   
		   int count = 0;
		   if(language != null)
		   {
			   for(String l : languageList)
			   {
				   if(language.equals(l)) count++;
			   }
		   }
		   
		   // A language found once or not at all, or a null language, yields false.
		   if(count > 1) return true;
		   else return false;
	   }
	   
	   private static ArrayList<String> getLanguageList()
	   {
		   // Compile a list of locales from the system resources
		   ArrayList<String> languageList = new ArrayList<String>();
		   String[] systemLocales = Resources.getSystem().getAssets().getLocales();
		   for(int i = 0; i < systemLocales.length; i++)
		   {
			   // Only five-character names such as "en-US" count; hyphens become underscores
			   // before the language part is taken.
			   if(systemLocales[i].length() == 5) 
			   {
				   String language = systemLocales[i].replace('-', '_').split("_")[0];
				   languageList.add(language.toLowerCase());
			   }
		   }
		   
			// Add our custom defined locales to the list of locales
	        ArrayList<String> customLocaleList = QLSApp.getCustomLocales(QLSApp.getAppContext());
	        if(customLocaleList != null)
	        {
		        for(int i = 0; i < customLocaleList.size(); i++)
		        {
		        	// Custom entries must be exactly five characters and contain an underscore to
		        	// be counted.
		        	if(customLocaleList.get(i).length() == 5 && customLocaleList.get(i).contains("_"))
		        	{
		        		String language = customLocaleList.get(i).split("_")[0];
		        		languageList.add(language.toLowerCase());
		        		Log.d("Adding custom locale : " + language);
		        	}
		        }
	        }  
	        
	        return languageList;
	   }

	   @Override
	   public int compareTo(LocaleInfo another) 
	   {
	           // Only display languages are compared, so locales sharing a language compare equal
	           // whatever their country.
	           return sCollator.compare(mDisplayLanguage, another.mDisplayLanguage);
	   }
	   
	   public static void updateLanguageList()
	   {
		   languageList = getLanguageList();
	   }
}
