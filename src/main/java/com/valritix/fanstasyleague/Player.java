package com.valritix.fanstasyleague;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One place of the team: a country spinner and a player spinner that offers that country's players.
 */
public class Player {

	/** The player spinner's first item: no player chosen. */
	private static final String NO_PLAYER = "Player";

	private Context context;
	private Spinner countrySpinner;
	private Spinner playerSpinner;

	public Player(Context context, Spinner countrySpinner, Spinner playerSpinner) {
		this.context = context;
		this.countrySpinner = countrySpinner;
		this.playerSpinner = playerSpinner;
	}

	/**
	 * Fills the country spinner; choosing a country fills the player spinner with its players.
	 */
	public void SelectCountrySpinner() {
		ArrayAdapter<CharSequence> countries = ArrayAdapter.createFromResource(context,
				R.array.countries, android.R.layout.simple_spinner_item);
		countries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(countries);
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TypedArray countryPlayers = context.getResources().obtainTypedArray(R.array.country_players);
				List<String> players = new ArrayList<String>();
				players.add(NO_PLAYER);
				players.addAll(Arrays.asList(context.getResources().getStringArray(countryPlayers.getResourceId(position, 0))));
				countryPlayers.recycle();
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, players);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				playerSpinner.setAdapter(adapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * The chosen player's name, or "Player" when none is chosen.
	 */
	public String GetPlayerName() {
		Object selected = playerSpinner.getSelectedItem();
		return selected == null ? NO_PLAYER : selected.toString();
	}
}
