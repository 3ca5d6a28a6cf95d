package com.taltelix.quicklocaleswitcher;

public class LocaleUtils {

	/**
	 * Transform a string to be "Title"-like
	 * 
	 * @param input
	 * @return Capitalized string
	 */
	public static String toTitleCase(String input) {
		// An empty string is returned as is, because charAt(0) would throw. A null input throws.
		if (input.length() == 0) {
			return input;
		} else {
			// Only the first character is changed; the rest is left as given, so "eNG" becomes
			// "ENG".
			return Character.toUpperCase(input.charAt(0)) + input.substring(1);
		}		
	}
	
	/**
	 * Check if a given string fits a country or language code
	 * 
	 * @param input
	 * @return true if the string is made of two letters
	 */
	public static Boolean isLanguageOrCountryCode(String input) {
		if (input == null) {
			return false;
		}
		// The length check plus the letters-only regex accept only ASCII pairs, like "fr" or "US".
		if (input.length() != 2) {
			return false;
		}
		return input.matches("^[a-zA-Z]+$");
	}
}
