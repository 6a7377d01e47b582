/*
 * Lets the user pick a supported city, grouped under Canada and US, and saves the choice to the
 * server and to local preferences. onCreate reads the user id and key from the arguments.
 * onCreateView wires the country radio group and the OK button, creates empty lists and calls
 * getSupportedLocations. That method posts a request and, on a good reply, fills the parallel
 * lists, builds one spinner adapter per country and enables the controls; an empty, malformed or
 * failed reply sends the same request again. onClick finds the chosen SupportedLocation by its
 * city name and posts it to the update endpoint. On success it stores the id, dismisses the dialog
 * and tells the LocationListener.
 */
package com.lorlebex.lorlebex;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorlebex.lorlebex.dto.SupportedLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogLocation extends DialogFragment implements View.OnClickListener {

	private ProgressBar prg_loading;
	private ImageButton btn_ok;
	private Spinner spn_city;
	private RadioGroup rdo_group_country;

	private Context mContext;
	LocationListener mCallback;
	ArrayAdapter<String> mAdapterCanada, mAdapterUS; // adapters for supported locations by country
	/**
	 * mSupportedLocations and mCities are filled in the same order, so a city's index in mCities
	 * is the index of its SupportedLocation; the two per-country lists only feed the spinner
	 * adapters.
	 */
	private ArrayList<SupportedLocation> mSupportedLocations;
	private ArrayList<String> mCities, mCitiesCanada, mCitiesUS;

	private int mLorlebexId, mNotificationId;
	private String mLorlebexKey;
	
	public interface LocationListener{
		public void locationSet(SupportedLocation location);
	}
	
	/**
	 * Optional; locationSet is only called if a listener is set by the time the update succeeds.
	 */
	public void setLocationListener(LocationListener listener){
		this.mCallback = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		return dialog;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getActivity();

		Bundle args = getArguments();
		mLorlebexId = args.getInt(getString(R.string.PROPERTY_LORLEBEX_ID));
		mLorlebexKey = args.getString(getString(R.string.PROPERTY_LORLEBEX_KEY));
		// Falls back to -1 when the arguments carry no notification id.
		mNotificationId = args.getInt(getString(R.string.PROPERTY_GCM_NOTIFICATION_ID), -1);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_location, container);
		
		prg_loading = (ProgressBar) view.findViewById(R.id.prg_loading);
		spn_city = (Spinner) view.findViewById(R.id.spn_city);
		rdo_group_country = (RadioGroup) view.findViewById(R.id.rdo_group_country);
		rdo_group_country.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Both adapters are null until the first load succeeds, so switching country
				// before then leaves the spinner unchanged.
				if (checkedId == R.id.rdo_canada && mAdapterCanada != null)
					spn_city.setAdapter(mAdapterCanada);
				else if (checkedId == R.id.rdo_us && mAdapterUS != null)
					spn_city.setAdapter(mAdapterUS);
			}
		});
		
		btn_ok = (ImageButton) view.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);

		// The lists are created fresh with each view, before the load that fills them.
		mSupportedLocations = new ArrayList<>();
		mCities = new ArrayList<>();
		mCitiesCanada = new ArrayList<>();
		mCitiesUS = new ArrayList<>();

		getSupportedLocations();

		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.equals(btn_ok)){
			// A country with no supported city leaves the spinner empty; OK then waits for a city.
			if (spn_city.getSelectedItem() == null)
				return;
			// Trace: locations Toronto (Canada), Boston (US) and Vancouver (Canada) give mCities
			// [Toronto, Boston, Vancouver]; picking Vancouver from the Canada spinner finds index
			// 2, the third location. If two locations share a city name, indexOf returns the first
			// one.
			final SupportedLocation location = mSupportedLocations.get(mCities.indexOf(spn_city.getSelectedItem().toString()));

			final int locationId = location.getId();

			Map<String, String> params = new HashMap<>();
			// The int ids are turned into strings by concatenation because the params map holds
			// only strings.
			params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
			params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
			params.put(mContext.getString(R.string.PROPERTY_LOCATION_ID), "" + locationId);

			JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(Request.Method.POST,
					getString(R.string.server_updateLocation), params, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					// Any reply without an error field counts as success; nothing else in it is
					// read.
					if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))){

						// The id is kept locally only after the server accepts it, in the
						// preferences file named by PROPERTY_NAME.
						SharedPreferences prefs = mContext.getSharedPreferences(getString(R.string.PROPERTY_NAME),
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt(getString(R.string.PROPERTY_LOCATION_ID), locationId);
						editor.apply();

						getDialog().dismiss();

						// The listener hears about the new location only after the dialog has
						// closed.
						if (mCallback != null)
							mCallback.locationSet(location);
						
					} else{
						showToast(getString(R.string.error_server_down));
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					// A network failure only shows a toast, and the dialog stays open so OK can be
					// pressed again.
					showToast(getString(R.string.error_no_internet));
				}
			});

			RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
		}
	}
	
	private void getSupportedLocations(){
		
		// The spinner and OK stay disabled until a load succeeds, so onClick cannot run before the
		// lists are filled.
		prg_loading.setVisibility(View.VISIBLE);
		spn_city.setEnabled(false);
		btn_ok.setEnabled(false);

		Map<String, String> params = new HashMap<>();
		params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
		params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);

		JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(Request.Method.POST,
				getString(R.string.server_getSupportedLocations), params, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				try {
					// A reply is usable only if it has no error field and its count is above zero;
					// otherwise the else branch requests again.
					if (!response.has(mContext.getString(R.string.PROPERTY_ERROR)) &&
							response.getInt(mContext.getString(R.string.PROPERTY_COUNT)) > 0) {

						JSONArray locations = response.getJSONArray(mContext.getString(R.string.PROPERTY_LOCATIONS));
						int length = locations.length();

						// The lists are cleared before refilling, so a repeated load does not
						// duplicate cities or shift the indices that onClick relies on.
						mSupportedLocations.clear();
						mCities.clear();
						mCitiesCanada.clear();
						mCitiesUS.clear();

						for (int i = 0; i < length; ++i) {
							SupportedLocation location = new SupportedLocation(mContext, locations.getJSONObject(i));
							mSupportedLocations.add(location);

							mCities.add(location.getCity());

							// Any country other than the Canada string goes into the US list.
							if (location.getCountry().equals(getString(R.string.location_canada)))
								mCitiesCanada.add(location.getCity());
							else // US
								mCitiesUS.add(location.getCity());
						}

						// toArray returns Object[], so Arrays.copyOf with String[].class builds
						// the String[] that the typed adapter needs.
						mAdapterCanada = new ArrayAdapter<>(mContext,
								android.R.layout.simple_spinner_dropdown_item, Arrays.copyOf(
								mCitiesCanada.toArray(), mCitiesCanada.size(), String[].class));

						mAdapterUS = new ArrayAdapter<>(mContext,
								android.R.layout.simple_spinner_dropdown_item, Arrays.copyOf(
								mCitiesUS.toArray(), mCitiesUS.size(), String[].class));

						prg_loading.setVisibility(View.INVISIBLE);
						spn_city.setAdapter(mAdapterCanada); // start with Canada locations first, by default
						spn_city.setSelection(0);
						spn_city.setEnabled(true);
						btn_ok.setEnabled(true);
					} else
						getSupportedLocations();
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply retries the same way as an empty one.
					getSupportedLocations();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				// Errors send the request again at once, and the progress bar stays visible until
				// a load succeeds.
				getSupportedLocations();
			}
		});

		RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
	}

	private void showToast(String message){
		Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
		// The toast is centred on the screen with no offset.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
