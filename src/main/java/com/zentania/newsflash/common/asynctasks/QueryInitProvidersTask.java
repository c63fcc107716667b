/*
 * Works out the user's country on first run, picks default channels for it and reports the outcome
 * to a listener. run() connects a location client, and its connected, suspended and failed
 * callbacks each pass a location or null to the private run(Location), which disconnects and
 * executes the task. doInBackground tries the location, then an IP-based lookup, then the SIM or
 * network country. It stores the country and languages through Api, may choose default local and
 * enabled channels, and sets up the first-time providers. A cancelled flag set in onCancelled is
 * read between steps and stops onPostExecute from calling the listener.
 */
package com.zentania.newsflash.common.asynctasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fasterxml.jackson.jr.ob.JSON;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.SharedAppUtils;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class QueryInitProvidersTask extends AsyncTask<Location, Void, QueryInitProvidersTask.Result> {
	
	ApplicationContext appContext;
	private GoogleApiClient googleApiClient;
	IOnPostExecute listener;
	/**
	 * Set by onCancelled; doInBackground reads it before its work and before choosing local
	 * channels, and onPostExecute reads it before calling the listener.
	 */
	private boolean cancelled;

	/**
	 * The lists start empty, so the listener gets non-null lists even when no country is found or
	 * local channels are off; countryCode may stay null.
	 */
	static class Result {
		String countryCode;
		List<ProviderData> localChannels = new ArrayList<>();
		List<ProviderData> enabledChannels = new ArrayList<>();
	}


	public QueryInitProvidersTask(ApplicationContext appContext, IOnPostExecute listener){
		this.appContext = appContext;
		this.listener = listener;
	}
	
	@Override
	protected Result doInBackground(Location... params) {
		// May be null when no last location was known or the location client did not connect.
		Location location = params[0];
		Result result = new Result();

		try {
			Api api = Api.getInstance(appContext);

			// All the work, including first-time provider setup, runs only if not cancelled;
			// provider setup runs even when no country was found.
			if(!cancelled){
				String countryCode = null;

				if(location != null){
					countryCode = api.getCountryFromLocation(location);
				}
				// When the location gives no country, the IP-based lookup is tried first, then the
				// SIM or network country.
				if(countryCode == null){
					//try get country based on user IP address
					countryCode = getCountryFromWeb();
					if(countryCode == null){
						countryCode = getUserCountryFromSim(appContext);
					}
				}
				result.countryCode = countryCode;

				if(countryCode != null){
					//get languages for country code
					ArrayList<String> languages = api.getLanguageByCountry(countryCode);

					//save user country and languages
					api.setUserCountry(countryCode);
					api.setUserLanguages(languages);

					// Channel defaults are chosen only when local channels are turned on;
					// otherwise both lists stay empty.
					if (SharedAppUtils.get().shouldDisplayLocalChannels())  {
						//read channels from the DB
						List<ProviderData> allChannels = api.readChannelsDB(false);

						String locality = api.getDefaultLocation(location, api.readLocationsDB());
						// Local channels need a non-empty default locality, while enabled channels
						// are chosen regardless of it.
						if (!TextUtils.isEmpty(locality) && !cancelled) {
							//get default local channels based on the default location
							result.localChannels = api.getDefaultLocalChannels(allChannels, locality);
						}

						//get list of default channels to enable
						result.enabledChannels = api.getDefaultEnabledChannels(allChannels);
					}
				}

				//initialize the providers for the first run
				SharedAppUtils.get().initFirstTimeProviders(appContext);
			}
		} catch (Exception e) {
			// After an exception the partly filled result is still returned, so the listener may
			// get a country with empty lists.
			ExceptionHandler.logException(e);
		}

		return result;
	}

	@Override
	protected void onCancelled() {
		cancelled = true;
	}

	@Override
	protected void onPostExecute(Result result) {

		if(listener != null && !cancelled){
			listener.onPostExecute(result.countryCode, result.localChannels, result.enabledChannels);
		}

	}
	
	/**
	 * Entry point: call this rather than execute(), so the task starts only after the location
	 * client has answered.
	 */
	public void run(){
		
		googleApiClient = new GoogleApiClient.Builder(appContext)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle bundle) {
						logDebug("Connected");
						// getLastLocation can return null when no location is known;
						// doInBackground then falls back to the other sources.
						Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
						run(location);
					}

					@Override
					public void onConnectionSuspended(int cause) {
						logDebug("Connection Suspended");
						run(null);
					}
				})

				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(ConnectionResult connectionResult) {
						logDebug("Connection Failed");
						run(null);
					}
				})
				.addApi(LocationServices.API)
				.build();

		googleApiClient.connect();
	}
	
	/**
	 * Disconnects first and ignores any error, so the task still starts; the task itself can
	 * execute only once.
	 */
	private void run(Location location){
		try {
			if(googleApiClient != null) {
				googleApiClient.disconnect();
			}
		}catch (Exception ex){
			// ignored
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
		}else{
			this.execute(location);
		}
	}

	private String getCountryFromWeb(){
		// Skipped entirely when no network is available; the 5-second timeouts keep a slow lookup
		// from holding up the first run for long.
		if(Utils.isNetworkAvailable(appContext)){
			OkHttpClient httpClient = Utils.getOkHttpClient().clone();
			httpClient.setConnectTimeout(5000, TimeUnit.MILLISECONDS);
			httpClient.setReadTimeout(5000, TimeUnit.MILLISECONDS);
			httpClient.setWriteTimeout(5000, TimeUnit.MILLISECONDS);

			Request request = new Request.Builder()
					.url("http://freegeoip.net/json/")
					.build();

			try {
				Response response = httpClient.newCall(request).execute();
				if(response.isSuccessful()){
					return parseWebResponse(response.body().byteStream());
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception ex){
				ExceptionHandler.logException(ex);
			}

		}

		return null;
	}

	private String parseWebResponse(InputStream inputStream) throws IOException {
		Map<String, Object> jsonMap = JSON.std.mapFrom(inputStream);
		if(jsonMap.containsKey("country_code")){
			// Lower-cased with Locale.US, so "DE" becomes "de", the same form the SIM branch
			// returns.
			return ((String) jsonMap.get("country_code")).toLowerCase(Locale.US);
		}
		return null;
	}

	private String getUserCountryFromSim(Context context) {
		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final String simCountry = tm.getSimCountryIso();
			// The SIM country is preferred. The network country is used only on non-CDMA phones
			// and only if it has two letters; any exception gives null.
			if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
				return simCountry.toLowerCase(Locale.US);
			}
			else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA device
				String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
					return networkCountry.toLowerCase(Locale.US);
				}
			}
		}
		catch (Exception ignored) {}
		return null;
	}

	
	private void logDebug(String text){
		Utils.d(text, QueryInitProvidersTask.class.getSimpleName());
	}

	public interface IOnPostExecute {
		void onPostExecute(String countryCode, List<ProviderData> localChannels, List<ProviderData> enabledChannels);
	}

	
}
