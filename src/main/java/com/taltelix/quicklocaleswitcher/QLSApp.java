/*
 * Application class holding process-wide state plus static helpers that switch the device locale
 * and manage the user's list of custom locales. onCreate stores the application context and
 * platform API level in static fields that changeLocale and isInstalledOnSystemPartition read, so
 * those helpers depend on the application having been created. Locale lists merge system asset
 * locales with custom codes read from a private text file, one code per line; adding or removing a
 * code rewrites that file and refreshes LocaleInfo's language list. Switching runs on a worker
 * thread through reflection on the platform activity manager, with failures shown as toasts posted
 * to the main thread.
 */
package com.taltelix.quicklocaleswitcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class QLSApp extends Application 
{
	
	public final static String ACTION_CHANGELOCALE		= "com.taltelix.quicklocaleswitcher.CHANGE_LOCALE";
	
	public final static String EXTRA_LOCALE				= "com.taltelix.quicklocaleswitcher.EXTRA_LOCALE";
	public final static String EXTRA_DISPLAY_NAME		= "com.taltelix.quicklocaleswitcher.EXTRA_DISPLAY_NAME";
	
	/**
	 * Private app file storing custom locale codes such as fr_FR, one per line.
	 */
	public static final String 	CUSTOM_LOCALES_FILE 	= "custom_locales.txt";

	@Override
    public void onCreate() 
    {
    	super.onCreate();
    	
    	// Set before the first log call so the message below already follows the chosen level.
    	Log.setLogLevel(Log.NONE);
    	Log.v("Application created.");
    	
    	// Kept static so helpers without a context argument, such as isInstalledOnSystemPartition,
    	// can reach it.
    	mContext 		= getApplicationContext();
    	currentAPI		= android.os.Build.VERSION.SDK_INT;
    }
    
    public static final String LOGTAG = "QLS";
    public static Context mContext; 
    /**
     * SDK level copied in onCreate; it is 0 until then, which makes changeLocale skip the
     * system-partition check.
     */
    public static int		 currentAPI;
    
    public static Context getAppContext() 
    {
        return QLSApp.mContext;
    }
    
    /**
     * Parses newLocale as language_country, stops with a toast when it equals the current default,
     * and otherwise applies it on a background thread; displayName is used only in the messages.
     */
    public static void changeLocale(final Context ctx, String newLocale, String displayName)
    {	
    	// On 4.2+ devices, locale change is only possible when installed on the system partition
    	if (currentAPI >= Build.VERSION_CODES.JELLY_BEAN_MR1)
    	{
    		if (!isInstalledOnSystemPartition())
    		{
    			displaySystemAlert(ctx);
    			return;
    		}
    		else
    		{
    			Log.d("System app ! ");
    		}
    	}
    	
    	Log.v("Changing locale to " + displayName);
    	
    	// "fr_FR" gives the language "fr" and the country "FR"
    	final String[] parts			= newLocale.split("_");
    	// A code without an underscore, such as "de", gives an empty country, so it becomes
    	// Locale("de", "").
    	final Locale locale 			= new Locale(parts[0], parts.length > 1 ? parts[1] : "");
    	// This process's default, which the worker thread updates only after a successful switch.
    	final Locale currentLocale		= Locale.getDefault();
    	    	
    	// Don't change, we are already in the profile set !
    	if (currentLocale.equals(locale))
    	{
    		Log.v("Trying to change locale to same locale. Aborting");
        	Toast.makeText(ctx, ctx.getString(R.string.app_locale_already_set) + " " + displayName, Toast.LENGTH_SHORT).show();
        	return;
    	}
    	
    	// Display toast
    	Toast.makeText(ctx, ctx.getString(R.string.app_locale_switch) + " " + displayName, Toast.LENGTH_SHORT).show();
    	
    	// Change the configuration on a background thread
    	new Thread(new Runnable() 
    	{
    		public void run() 
    		{
    			try 
    	    	{
    				// Give some extra time to display the toast, then do our heavy stuff
    				Thread.sleep(500); //1000 = 1 sec,

    	    		// getDefault is static, so the argument passed to invoke is ignored; the
    	    		// returned activity manager then yields the global configuration.
    	    		Class<?> activityManagerNativeClass 	= Class.forName("android.app.ActivityManagerNative");
	    	    	Class<?> iActivityManagerClass  		= Class.forName("android.app.IActivityManager");
	    	    	Method getDefault 					= activityManagerNativeClass.getMethod("getDefault");
	    	    	
	    	    	Object am = iActivityManagerClass.cast(getDefault.invoke(activityManagerNativeClass));
	    	    	
	    	    	Method getConfiguration = am.getClass().getMethod("getConfiguration");
	    	    	Configuration config 	= (Configuration) getConfiguration.invoke(am);
	    	    	
	    	    	// Looked up by name as a public field; it marks the locale as chosen by the
	    	    	// user.
	    	    	Field userSetLocale 	= config.getClass().getField("userSetLocale");	    	    	
	    	    	userSetLocale.setBoolean(config, true);
	    	    	
	    	    	config.locale = locale;
	    	    	
	    	    	Method updateConfiguration = am.getClass().getMethod("updateConfiguration", Configuration.class);
	    	    	// Locale.setDefault follows only after this returns, so a failed update leaves
	    	    	// the app's own default unchanged.
	    	    	updateConfiguration.invoke(am, config);

	    	    	// Set the default to the new locale for our app
	    	    	Locale.setDefault(locale);
	    		}
	    		catch (InvocationTargetException targetException)
	    		{
	    			// An exception thrown inside any invoked method arrives wrapped here and gets
	    			// the security-error toast.
	    			showToast(ctx, R.string.app_locale_security_error);
	    			System.out.println(targetException);
	    		}
	    	    catch (Exception e) 
	    	    {
	    	    	// Lookup failures for classes, methods or fields, access errors, a failed cast
	    	    	// or an interrupted sleep end here with the generic error toast.
	    	    	showToast(ctx, R.string.app_locale_switch_error);

	    	    	System.out.println(e);
	    	    }
    	    	
    		}    		
		}).start();	
    }
    
    /** Toasts on the main thread: a toast needs a looper, which the switching thread lacks. */
    private static void showToast(final Context ctx, final int messageId)
    {
    	new Handler(Looper.getMainLooper()).post(new Runnable()
    	{
    		public void run()
    		{
    			Toast.makeText(ctx, ctx.getString(messageId), Toast.LENGTH_SHORT).show();
    		}
    	});
    }
	
    //
    // Locale related methods for both UI and backend
    //    

	public static ArrayAdapter<LocaleInfo> getLocalesAdapter(Context ctx) 
	{
    	List<LocaleInfo> locales = getAllLocales(ctx);
    	
    	// ArrayAdapter fills list_row_title in each row with the LocaleInfo's toString text.
    	ArrayAdapter<LocaleInfo> localesAdapter = new ArrayAdapter<LocaleInfo>(ctx, R.layout.row, R.id.list_row_title, locales);
    	return localesAdapter;
	}     

	public static List<LocaleInfo> getAllLocales(Context ctx) 
	{
		// System locales
		List<LocaleInfo> allLocales = new ArrayList<LocaleInfo>();
		allLocales.addAll(getSystemLocales());		
		
		// Custom locales
    	ArrayList<String> customLocalesAsStrings = QLSApp.getCustomLocales(ctx);
    	// Null means the file is missing or unreadable; only system locales are then listed.
    	if (customLocalesAsStrings != null)
    	{
	    	List<LocaleInfo> customLocales = new ArrayList<LocaleInfo>();
			
			Iterator<String> customLocalesIt 	= customLocalesAsStrings.iterator();
			String customLocale;
			while(customLocalesIt.hasNext())
			{
				customLocale = customLocalesIt.next();
				Log.d("All locales, custom locale : " + customLocale);
				LocaleInfo localeInfo = new LocaleInfo(customLocale, true);
				customLocales.add(localeInfo);
			}	
			
			allLocales.addAll(customLocales);
    	}
    	
		// The merged list is sorted again by LocaleInfo's natural order, so the separate
		// per-source ordering does not decide the final order.
		Collections.sort(allLocales);
		
		return allLocales;
	}
	
	public static List<LocaleInfo> getSystemLocales()
	{
		// Entries such as "en-US" become "en_US" below, while language-only entries such as "en"
		// are dropped by the length check.
		String [] system_locales = Resources.getSystem().getAssets().getLocales();   
		
		Arrays.sort(system_locales);
    	
    	List<LocaleInfo> locales = new ArrayList<LocaleInfo>();
    	
    	for (int i = 0; i < system_locales.length; i++) 
    	{
    		if (system_locales[i].length() >= 5)
    		{
				LocaleInfo locale = new LocaleInfo(system_locales[i].replace('-', '_'));
		    	locales.add(locale);    				
    		}
    	}		
    	
    	Collections.sort(locales);
    	
    	return locales;
	}

    public static String getLocaleDisplayName(String locale)
    {
    	// Builds a LocaleInfo only to reuse its toString as the display name.
    	LocaleInfo localeInfo = new LocaleInfo(locale);
    	return localeInfo.toString();
    }

    public static ArrayList<String> getCustomLocales(Context ctx)
    {    	    	    	
    	Log.d("1");
    	
		FileInputStream inStream;
		try 
		{
		    // openFileInput throws FileNotFoundException when the file does not exist yet, which
		    // ends in the null return below.
		    inStream = ctx.openFileInput(CUSTOM_LOCALES_FILE);
		    
		    // Read locales
		    if (inStream != null) 
		    {      		    	
		    	ArrayList<String> 	customLocales 	= new ArrayList<String>();		    	
	    		InputStreamReader 	inStreamReader 	= new InputStreamReader(inStream);
			    BufferedReader 		buffReader 		= new BufferedReader(inStreamReader);
			    String 				line;
			    
			    while (( line = buffReader.readLine()) != null) 
			    {
			    	String locale = line.trim();
			    	
			    	Log.v("Reading custom locale from file : " + locale);
			    	
			    	// Only trimmed lines of exactly five characters are kept: " fr_FR " is stored
			    	// as fr_FR, while "en" or blank lines are skipped.
			    	if (locale.length() == 5)
			    	{
					    customLocales.add(line.trim());					    	
			    	}
			    }
			    inStream.close();
			    
			    return customLocales;
		    }
		} 		
		catch (FileNotFoundException e) 
		{
			Log.e("File not found");
		}
		catch (IOException e) 
		{
			Log.e("IO Exception while reading file");
		}
    	
    	// Null, not an empty list, signals a missing or unreadable file, so callers must check for
    	// it.
    	return null;
    }
    
    public static Boolean addCustomLocale(Context ctx, String customLocale)
    {    	
    	if (customLocale == null)
    		return false;
    	
    	// Check if not an existing system locale
    	String [] system_locales = Resources.getSystem().getAssets().getLocales();  
    	for (int i = 0; i < system_locales.length; i++) {
    		// Comparison ignores case, so "EN_us" is rejected when the system offers "en-US".
    		if (system_locales[i].replace('-', '_').equalsIgnoreCase(customLocale)) {
    			return false;
    		}
    	}
    	
    	// Check if parameter not already in the list of custom locales
    	ArrayList<String> customLocalesList = getCustomLocales(ctx);    	
    	if (customLocalesList == null) {
    		customLocalesList = new ArrayList<String>();
    	}
    	
    	// contains is case-sensitive, so only an exact copy of an existing custom code is rejected
    	// here.
    	if (customLocalesList.contains(customLocale)) {
    		return false;
    	}
    	
    	// Ok, nothing blocking, proceed
    	customLocalesList.add(customLocale);
    	
    	// Saving filters the list, so true means the file was written, not that this entry was
    	// kept: "fra" yields true but is not stored.
    	Boolean customLocaleAdded = saveCustomLocales(ctx, customLocalesList);    	
    	if (customLocaleAdded)
    	{
    		LocaleInfo.updateLanguageList(); // After adding this, we need to update the list
    	}
    	return customLocaleAdded;
    }
    
    public static Boolean removeCustomLocale(Context ctx, String customLocale)
    {    	
    	if (customLocale == null)
    		return false;
    	
    	ArrayList<String> customLocalesList = getCustomLocales(ctx);
    	// remove drops the first equal entry; an absent code leaves the list unchanged and the
    	// file is still rewritten.
    	customLocalesList.remove(customLocale);
    	
    	Boolean customLocaleRemoved = saveCustomLocales(ctx, customLocalesList);    	
    	
    	if (customLocaleRemoved)
    	{
    		LocaleInfo.updateLanguageList(); // After removing this, we need to update the list
    	}
    	
    	return customLocaleRemoved;
    }
    
    /**
     * Overwrites the whole file with one locale per line, keeping only 5-character entries that
     * contain "_". Returns false after an IOException.
     */
    public static Boolean saveCustomLocales(Context ctx, ArrayList<String> customLocalesList)
    {
		FileOutputStream fileOutStream;
		try 
		{			
			// MODE_PRIVATE replaces the file's contents, so the list passed in must hold every
			// locale to keep.
			fileOutStream 				= ctx.openFileOutput(CUSTOM_LOCALES_FILE, Context.MODE_PRIVATE);
			OutputStreamWriter out 		= new OutputStreamWriter(fileOutStream);
			
			for (String customLocale : customLocalesList)
			{
				if (customLocale.contains("_") && customLocale.length() == 5) // Only save correctly written locales
				{
					Log.e("Writing " + customLocale + " to file");
					out.write(customLocale);
					out.write("\n");
					out.flush();
				}
			}
			 out.close(); 
		}
		catch (IOException e) 
		{
			Log.e("IO Exception while saving file");
			return false;
		}
		
		return true; 
    }
    
	public static Boolean isInstalledOnSystemPartition()
	{
		// Uses the context stored in onCreate, so this works only after the application was
		// created.
		ApplicationInfo appInfo = QLSApp.getAppContext().getApplicationInfo();
		
		// Either the system flag or an APK path under /system/app counts as a system install.
		if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
			return true;
		else if (appInfo.sourceDir.startsWith("/system/app")) 
		    return true;
		
		return false;
	}	
	
	public static void displaySystemAlert(Context ctx)
	{
		// A dialog needs an Activity context; otherwise fall back to a toast
		if (ctx instanceof Activity) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder
				.setTitle(ctx.getString(R.string.root_alert_system_title))
				.setMessage(ctx.getString(R.string.root_alert_system_text))
				.setPositiveButton("OK", 
					new DialogInterface.OnClickListener() {
	
						// The listener does nothing; the dialog closes through the button's
						// default handling.
						public void onClick(DialogInterface dialog, int id) {
						}
				});
	 
			AlertDialog alert = builder.create();
			alert.show();
		}		
		else {
			// Contexts that are not activities get the security-error toast in place of the
			// dialog.
			Toast.makeText(ctx, ctx.getString(R.string.app_locale_security_error), Toast.LENGTH_SHORT).show();
		}
	}
}
