package fr.taltafen.francais.formation.db;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Country names here are display names in the device's default locale.
 */
public class CountryManager {
	
	private static final String TAG = "CountryManager";
	
	private Locale[] locales = new Locale[0];
	private final Context context;

	private ArrayList<String> countries;

	private HashMap<String,LatLng> gpsCountryMap;
	
	public CountryManager(Context context) {
		locales = Locale.getAvailableLocales();
		
		this.context  = context;

		// get countries :
		this.countries = new ArrayList<String>();
		for (Locale loc: locales) {
			String country = loc.getDisplayCountry();
			// Blank names and duplicates are dropped. Several locales can share a country.
			if (country.trim().length()>0 && !countries.contains(country)) {
				countries.add(country);
			}
		}
		// The natural String order is used, so the order is case- and accent-sensitive.
		Collections.sort(countries);
	}
	
	public Locale getLocaleFromCountryName(String country){
		for(int i=0; i<locales.length; i++) {
			// The match ignores case, and the input is trimmed. The first locale in
			// getAvailableLocales order wins, whatever its language.
			if (country.trim().toUpperCase().equals(locales[i].getDisplayCountry().toUpperCase())) {
				return locales[i];
			}
		}
		return null;
	}
	
	public Locale getLocaleFromCountryCode(String country_code){
		for(int i=0; i<locales.length; i++) {
			if (country_code.trim().toUpperCase().equals(locales[i].getCountry().toUpperCase())) {
				return locales[i];
			}
		}
		return null;
	}

	public ArrayList<String> getCountries(){
		return countries;
	}

	/**
	 * 
	 * @param locale
	 * @return index of the corresponding string in the countries list.
	 *
	 * If not found, return 0 (the first country in the list)
	 */
	public int getIdxOfLocale(Locale locale) {

		int idx = 0;
		for (String countryName: countries) {
			Log.d(TAG, "Comparing " +countryName+" with " + locale.getDisplayCountry());
			if (countryName.toUpperCase().equals(locale.getDisplayCountry().toUpperCase()))
				return idx;
			else idx++;
		}
		
		// 0 is returned both for a match at the first position and for no match at all, so the
		// caller cannot tell them apart.
		return 0;
	}
	

	/**
	 * Return the LatLng associated with the given country.
	 * @param isoCode : two-letter ISO country code
	 * @return LatLng of the given country, or null if unknown.
	 */
	public LatLng getLatLng(String isoCode) {
		if( isoCode == null || isoCode.length()!=2) return null;
		// The map is built once. If the asset cannot be read, it stays empty and is not rebuilt.
		if (gpsCountryMap == null) buildCountryMap();
		
		// The lookup is case-sensitive against the first CSV column.
		return gpsCountryMap.get(isoCode);
	}

	/**
	 * Build a map of ISO country code with associated LatLng,
	 * read from the country_gps.csv asset.
	 * 
	 */
	private void buildCountryMap() {
		// Init the map
		gpsCountryMap = new HashMap<String,LatLng>();
		
		// Read the asset
		String line;
		try (BufferedReader reader = new BufferedReader(
			        new InputStreamReader(context.getAssets().open("country_gps.csv"),
			        		"UTF-8"))) {

			  final String delimiter = ";";
			  while ((line = reader.readLine()) != null) {
				  String[] countryGPS = line.split(delimiter);
				  // The expected line is "code;lat;lng". For example, "XX;1.5;2.5" maps "XX" to
				  // (1.5, 2.5). Extra columns are ignored and shorter lines are skipped. For a
				  // repeated code, the later line wins.
				  if (countryGPS.length >=3) {
					  try {
						double  lat = Double.parseDouble(countryGPS[1]);
						double lng = Double.parseDouble(countryGPS[2]);
				     	gpsCountryMap.put(countryGPS[0] , new LatLng(lat,lng));
				     } catch (NumberFormatException nfe) {
				         Log.w(TAG, "buildCountryMap :"+nfe.getLocalizedMessage());
				         Log.w(TAG, "buildCountryMap : line is "+line);
				     }
				  }
			  }
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "buildCountryMap :"+e.getLocalizedMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "buildCountryMap :"+e.getLocalizedMessage());
			e.printStackTrace();
		}	

	     Log.i(TAG, "this.gpsCountryMap="+this.gpsCountryMap.toString());
		
	}

}
