package com.valritix.fanstasyleague;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the rows it is started with, in the String[] extra "string-array": the players of a selection.
 */
public class DisplaySelectedPlayers extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_selected_players);
		String[] rows = getIntent().getStringArrayExtra("string-array");
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1,
				rows == null ? new String[0] : rows));
	}
}
