/*
 * Shows the user's past team selections as a list of dates, newest first, and opens the chosen
 * date's players in DisplaySelectedPlayers. onCreate sends a GET for "select/" plus the device ID
 * through HttpClient, passing this activity as the AsyncHttpResponse receiver. httpResult fills
 * two parallel lists, matchDates and selections, from the JSON reply. The click handler then uses
 * the tapped row's position to pick the matching entry in selections, so both lists must keep the
 * same length and order.
 */
package com.valritix.fanstasyleague;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispHistSelPlayers extends ActionBarActivity implements AsyncHttpResponse{

	/**
	 * Key of the server's status message in the reply; every other top-level key is treated as a
	 * match date.
	 */
	private final String MSG_ID = "msg";
	private String imei;
	private String msg = null;
	
	AlertDialogManager alert = new AlertDialogManager();
	/**
	 * Parallel to selections: the date at index i labels the player array at index i, and the list
	 * rows follow this order.
	 */
	List<String> matchDates = new ArrayList<String>();
	List<JSONArray> selections = new ArrayList<JSONArray>();
	List<String[]> foo = null;
	ListView ParentList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content is set; it enables the spinner toggled later.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_disp_hist_sel_players);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		ParentList = (ListView)findViewById(R.id.listView1);
		
		TelephonyManager telephonyManager = 
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// The device ID identifies the user in the request path, giving "select/" followed by that
		// ID.
		imei = telephonyManager.getDeviceId();
		String RequestPlayerHistoryRequest = "select/"+imei;
		HttpClient restExecutor =new HttpClient(RequestPlayerHistoryRequest,HttpClient.GET,this);
		restExecutor.execute();
		// The spinner stays on until httpResult turns it off.
		this.setProgressBarIndeterminateVisibility(true);
	}


	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.disp_hist_sel_players, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}



	@Override
	public void httpResult(String result, int statusCode) {
		// Hidden first, so it goes away on every outcome, including failures.
		this.setProgressBarIndeterminateVisibility(false);
		// Only 200 and 201 count as success; any other code just shows the toast and leaves the
		// list empty. A success with a null body does nothing beyond hiding the spinner.
		if(statusCode != HttpURLConnection.HTTP_CREATED && statusCode != HttpURLConnection.HTTP_OK) {
			Toast.makeText(getApplicationContext(), "Check your network connection", Toast.LENGTH_LONG).show();
		} else if(result != null) {
			try {
				JSONObject jsonSrvRsp = new JSONObject(result);
				msg = jsonSrvRsp.getString(MSG_ID);
				// The "no selections" text is matched case-insensitively; any other message means
				// the remaining keys hold dates.
				if(!msg.equalsIgnoreCase("you have no selections")) {
					// Collects every key except the message key, so the dates can be sorted before
					// display.
					Iterator<String> iter = jsonSrvRsp.keys();
					List<String> keys = new ArrayList<String>();
					while(iter.hasNext()) {
						String date = iter.next();
						if(!date.equalsIgnoreCase(MSG_ID)){
							keys.add(date);
						}
					}
					// most recent dates first
					Comparator<String> descOrder = Collections.reverseOrder();
					// Descending string order: keys b, c, a become c, b, a.
					Collections.sort(keys,descOrder);
					iter = keys.iterator();
					 while(iter.hasNext()) {
						String date = iter.next();
							 if(!date.equalsIgnoreCase(MSG_ID)){
								 // Each date and its array are added in the same step, which keeps
								 // the two lists aligned.
								 matchDates.add(date);
								 selections.add(jsonSrvRsp.getJSONArray(date));
							 }
					 }
					 // Wraps matchDates directly, so the rows show the date strings in sorted
					 // order.
					 ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,android.R.id.text1,matchDates) {
						 @Override
						 public View getView(int position, View convertView, ViewGroup parent) {
								View view =super.getView(position, convertView, parent);

								TextView textView=(TextView) view.findViewById(android.R.id.text1);

								// Forces white text on each row, whether the view is new or
								// recycled.
								textView.setTextColor(Color.WHITE);

								return view;
							}
					 };
					 ParentList.setAdapter(adapter);
					AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
				            @Override
				            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				            	String posTextString = (String) parent.getItemAtPosition(position);
				            	Toast.makeText(getApplicationContext()," Date Selected "+posTextString , Toast.LENGTH_LONG).show();
				            	Intent intent1 = new Intent(DispHistSelPlayers.this,DisplaySelectedPlayers.class);
				            	// Position indexes selections because that list was filled in the
				            	// same order as matchDates.
				            	JSONArray playerList = selections.get(position);
				            	String[] selectedList = new String[playerList.length()];
				            	for (int i = 0;i < playerList.length(); i++) {
									try {
										// If an element cannot be read as a string, its slot stays
										// null and the remaining elements are still copied.
										selectedList[i] = playerList.getString(i);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
				            	// DisplaySelectedPlayers receives the names under the
				            	// "string-array" key.
				            	intent1.putExtra("string-array", selectedList);
	                            startActivity(intent1);
				            }
				        };
					 ParentList.setOnItemClickListener(mMessageClickedHandler);
				} else {
					// Shows the server's own message text, unchanged.
					alert.showAlertDialog(this, "Message", msg, false);
				}
			} catch (JSONException e) {
				// A malformed reply is only logged; the list stays empty and no message is shown.
				e.printStackTrace();
			}


		}
	}
}
