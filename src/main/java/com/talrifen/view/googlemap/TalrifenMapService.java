/*
 * Resolves coordinates to addresses and addresses to coordinates by querying the Google Geocoding
 * web API over HTTP and parsing its JSON reply. A single shared instance comes from
 * createInstance; each request parses its input, builds a query URL, fetches the text through
 * getHttpInfo and reports success through the TalrifenMapEvent instance captured at construction.
 * Address lookup passes its results with the event, while coordinate lookup stores its result in
 * the coordinates field. Failures surface as TalrifenMapException, with JSON, encoding and network
 * errors wrapped with code 1503.
 */
package com.talrifen.view.googlemap;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide geocoding helper that calls the Google Geocoding web API. Results are reported
 * through TalrifenMapEvent.
 */
public class TalrifenMapService 
{
	private static final String LOG_TAG = "TalrifenMapService";
	private static TalrifenMapService INSTANCE = null;
	private TalrifenMapEvent mapEventInstance;
	private LatLng coordinates;
	private Context context;
	
	public LatLng getCoordinates() 
	{
		return coordinates;
	}

	public void setCoordinates(LatLng coordinates) 
	{
		this.coordinates = coordinates;
	}
	
	/**
	 * Returns the existing instance if one exists, so later contexts are ignored; getInstance
	 * returns null until this runs.
	 */
	public static synchronized TalrifenMapService createInstance(Context mcontext) {
		if (INSTANCE == null)
		{
			INSTANCE = new TalrifenMapService(mcontext);
		}
		return INSTANCE;
	}
	
	public static synchronized TalrifenMapService getInstance()
	{
		return INSTANCE;
	}
	
	public TalrifenMapService(Context mcontext) 
	{
		context = mcontext;
		// TalrifenMapEvent must be created before this, or the stored reference is null.
		mapEventInstance = TalrifenMapEvent.getInstance();
	}

	public void getAddress(String params) throws TalrifenMapException 
	{
		try
		{
			JSONObject jsonObj = new JSONObject(params);
			
			double latitude = jsonObj.getDouble("nLatitude");
			double longitude = jsonObj.getDouble("nLongitude");
			// Caps the results: 2 keeps the first two, 0 keeps none, and a negative count never
			// matches i, so all are kept.
			int maxResultCount = jsonObj.getInt("nMaxResultCount");
			String locale = jsonObj.getString("strLocale");
			
			locale = checkLocale(locale);
			
			// Locale.US keeps a period as decimal separator, e.g. 37.5 and 127 become
			// latlng=37.500000,127.000000; %f rounds to six decimals.
			final String queryPage = String.format(Locale.US, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&sensor=true&language=%s", latitude, longitude, locale);
			StringBuilder html = getHttpInfo(queryPage);

			// A non-200 reply leaves the text empty, so this parse fails and is reported as code
			// 1503.
			JSONObject jObj = new JSONObject(html.toString());
			JSONArray _addresses = jObj.getJSONArray("results");
			JSONArray addresses = new JSONArray();

			for (int i = 0; i < _addresses.length(); i++) 
			{
				if(i == maxResultCount)
					break;
				
				addresses.put(i, _addresses.get(i));
			}
			
			LatLng location = new LatLng(latitude, longitude);
			mapEventInstance.onsuccess(TalrifenMapEvent.ONRECVSUCCESS_EVENT_TYPE, "onrecvsuccess", location, addresses);				
		}
		catch(JSONException e)
		{
			throw new TalrifenMapException(e, 1503);
		}		
	}

	public void getCoordinates(String strAddress) throws TalrifenMapException 
	{
		String encodingAddr = null;
		Double longitude = null;
		Double latitude = null;
		
		// Input with any character outside the allowed class is rejected with code 1504 before any
		// request.
		if (!strAddress.matches("[0-9|a-z|A-Z|ㄱ-ㅎ|ㅏ-ㅣ|가-힝| |,|-]*"))
			throw new TalrifenMapException( new String("특수문자있음") , 1504 );
		
		try 
		{
			encodingAddr = URLEncoder.encode(strAddress,"UTF-8");			
			final String queryPage = String.format("https://maps.googleapis.com/maps/api/geocode/json?sensor=true&address=%s",encodingAddr);
			
			StringBuilder html = getHttpInfo(queryPage);
			JSONObject jObj = new JSONObject(html.toString());
			JSONArray results_array = (JSONArray) jObj.get("results");
			// Each result overwrites the previous pair, so the last result's location is the one
			// kept.
			for(int i=0; i < results_array.length(); i++)
			{	
				JSONObject result_list = results_array.getJSONObject(i);
				
				JSONObject geometry = result_list.getJSONObject("geometry");
				JSONObject location = geometry.getJSONObject("location");
				longitude = location.getDouble("lng");
				latitude = location.getDouble("lat");
				Log.i(LOG_TAG, "lng : " + longitude + " lat : " + latitude);	
			}
			String error_message = jObj.optString("error_message");
			if(error_message.length() > 0)
				Log.i(LOG_TAG, "error_message : " + error_message);
			String status = jObj.get("status").toString();
			if(status.length() > 0)
				Log.i(LOG_TAG, "status : " + status);
			// Checked after the loop, so an empty list throws before the null coordinates would be
			// used.
			if ( results_array.length() <= 0 ) 
			{	
				throw new TalrifenMapException( new String("results count 0") , 1503 );
			}
			else
			{				
				LatLng coordinates = new LatLng(latitude, longitude);
				setCoordinates(coordinates);
				// The coordinates travel through getCoordinates() rather than the event arguments.
				mapEventInstance.onsuccess(TalrifenMapEvent.ONRECVSUCCESS_EVENT_TYPE, "onrecvsuccess");
			}			
		} 
		catch (JSONException e) 
		{
			throw new TalrifenMapException(e, 1503);
		} 
		catch (UnsupportedEncodingException e) 
		{			
			throw new TalrifenMapException(e, 1503);
		}
	}
	
	private String checkLocale(String locale)
	{
		// Null or "undefined" picks the language from the device country: KR gives ko, US en, JP
		// ja, and any other country en. An explicit value is kept only if it is en, ja or ko, so
		// "fr" becomes en.
		if(null == locale || locale.equals("undefined"))
		{
			if(context.getResources().getConfiguration().locale.getCountry().equals("KR"))
				locale  = "ko";
			else if(context.getResources().getConfiguration().locale.getCountry().equals("US"))
				locale = "en";
			else if(context.getResources().getConfiguration().locale.getCountry().equals("JP"))
				locale = "ja";
			else
			{
				//default
				locale = "en";
			}
		}
		else
		{
			if (!locale.equals("en") && !locale.equals("ja") && !locale.equals("ko"))
				locale = "en";
		}
		
		return locale;
	}
	
	private StringBuilder getHttpInfo(String queryPage) throws TalrifenMapException 
	{
		StringBuilder result = new StringBuilder();
		try {
			URL url = new URL(queryPage);
			HttpURLConnection connect = (HttpURLConnection) url.openConnection();
			if(connect != null)
			{
				// Limits the connect wait to one second and skips the HTTP cache.
				connect.setConnectTimeout(1000);
				connect.setUseCaches(false);
				// Any other status returns an empty builder without throwing.
				if(connect.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					BufferedReader br = new BufferedReader(new InputStreamReader(connect.getInputStream()));
					while(true)
					{
						String line = br.readLine();
						if (line == null)
							break;
						// Lines are rejoined with a newline because readLine strips line
						// terminators.
						result.append(line + "\n");
					}
					br.close();								
				}
				connect.disconnect();
			}
		} 
		catch (MalformedURLException e)
		{
			throw new TalrifenMapException(e, 1503);
		} 
		catch (IOException e) 
		{
			throw new TalrifenMapException(e, 1503);
		}
		return result;			
	}
}
