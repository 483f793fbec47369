/*
 * Shows the user's overall standing and per-date standings in two tabs. onCreate requests
 * "standings/" plus the device ID through HttpClient. httpResult parses the reply into
 * globalStandings, matchDates and dailyStandings, binds the global list, and only then adds both
 * tabs. parseStandingsObj turns one JSON standings object into display rows for either list.
 * Switching to the daily tab builds the date list from matchDates, and tapping a date opens
 * DispUserListbyDate with the rows at the same index of dailyStandings, so those two arrays must
 * stay aligned.
 */
package com.valritix.fanstasyleague;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayStandingsActivity extends TabActivity implements OnTabChangeListener,AsyncHttpResponse{

	private ListView globalRatingListView;
	private ListView dailyRatingListView2;
	private TabHost tabHost;
	/**
	 * Rows for the global tab, built from the GLOBAL object.
	 */
	String[] globalStandings = null;
	/**
	 * Date keys in descending string order; index i matches dailyStandings[i].
	 */
	String[] matchDates = null;
	String[][] dailyStandings = null;

	/**
	 * These tags also serve as the tab labels, and onTabChanged compares against them.
	 */
	private static final String LIST_GLOBAL_TAG1 = "GLOBAL STANDINGS";
	private static final String LIST_DAILY_TAG2 = "DAILY STANDINGS";
	
	/**
	 * Reply key holding the overall standing; every other top-level key is a date.
	 */
	private static final String GLOBAL_ID="GLOBAL";
	/**
	 * Field names inside each standings object: the user's rank and score, and an array of leader
	 * objects.
	 */
	private static final String RANK_ID="rank";
	private static final String SCORE_ID="score";
	private static final String TOP5_ID="top5";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, because Android refuses window features once content is
		// set.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_display_standings);

		tabHost = getTabHost();
		// The listener is registered before any tab exists; the tabs are added only in httpResult.
		tabHost.setOnTabChangedListener(this);

		globalRatingListView = (ListView)findViewById(R.id.list1);// for global rating

		dailyRatingListView2 = (ListView)findViewById(R.id.list2);// for daily rating

		TelephonyManager telephonyManager = 
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		String getStandingsRequest = "standings/"+imei;
		HttpClient restExecutor = new HttpClient(getStandingsRequest,HttpClient.GET,this);
		this.setProgressBarIndeterminateVisibility(true);
		restExecutor.execute();

	}



	@Override
    public void onTabChanged (String tabName)
    {
        // The global tab needs no work here because its adapter is set once in httpResult.
        if (tabName.equals (DisplayStandingsActivity.LIST_GLOBAL_TAG1))
        {
        }
        else if (tabName.equals (DisplayStandingsActivity.LIST_DAILY_TAG2))
        {
        	// Rebuilt on every switch to the daily tab, from the matchDates filled by httpResult.
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,android.R.id.text1,matchDates) {
        		 @Override
        		 public View getView(int position, View convertView, ViewGroup parent) {
						View view =super.getView(position, convertView, parent);

						TextView textView=(TextView) view.findViewById(android.R.id.text1);

						textView.setTextColor(Color.WHITE);

						return view;
					}
			 };
			 dailyRatingListView2.setAdapter(adapter);
			AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		            	String posTextString = (String) parent.getItemAtPosition(position);
		            	Toast.makeText(getApplicationContext(),"Date Selected " + posTextString, Toast.LENGTH_LONG).show();
		            	Intent intent1 = new Intent(DisplayStandingsActivity.this,DispUserListbyDate.class);
		            	// Passes that date's rows (rank line, header, leaders) under
		            	// "string-array".
		            	intent1.putExtra("string-array", dailyStandings[position]);
                        startActivity(intent1);
		            	
		            }
		        };
			 dailyRatingListView2.setOnItemClickListener(mMessageClickedHandler);
	}
}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.display_standings, menu);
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
		this.setProgressBarIndeterminateVisibility(false);
		// On a non-success status or a body that is not standings the tabs are never added, so the
		// screen stays empty.
		if(statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
			Toast.makeText(getApplicationContext(), "Check your network connection", Toast.LENGTH_LONG).show();
		} else {
			try {
				JSONObject jsonSrvRsp = new JSONObject(result);
				// getJSONObject throws when GLOBAL is missing, which sends control to the catch
				// below.
				JSONObject gObj = jsonSrvRsp.getJSONObject(GLOBAL_ID);
				globalStandings =  parseStandingsObj(gObj); 
				Iterator<String> iter = jsonSrvRsp.keys();
				List<String> keys = new ArrayList<String>();

				while(iter.hasNext()) {
					String date = iter.next();
					if(!date.equalsIgnoreCase(GLOBAL_ID)){
						keys.add(date);
					}
				}
				// most recent dates first
				Comparator<String> descOrder = Collections.reverseOrder();
				Collections.sort(keys,descOrder);

				iter = keys.iterator();
				// Sized as key count minus one because GLOBAL is known to be present; GLOBAL plus
				// three dates gives a length of 4 and arrays of 3.
				matchDates = new String[jsonSrvRsp.length()-1];
				dailyStandings = new String[jsonSrvRsp.length()-1][];
				int dateIndex = 0;
				while(iter.hasNext()) {
					String date = iter.next();
					if(!date.equalsIgnoreCase(GLOBAL_ID)){
						matchDates[dateIndex] = date;
						// dateIndex advances only after storing, so matchDates and dailyStandings
						// share positions.
						dailyStandings[dateIndex++] = parseStandingsObj(jsonSrvRsp.getJSONObject(date));

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A body that is not standings leaves the lists unfilled: the screen stays empty,
				// as on a failed request.
				Toast.makeText(getApplicationContext(), "Check your network connection", Toast.LENGTH_LONG).show();
				return;
			}
			
			// Bound before the tabs exist, so the first tab shows filled rows as soon as it
			// appears.
			ArrayAdapter<String> adapterGlb = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,android.R.id.text1,globalStandings) {
				 @Override
				 public View getView(int position, View convertView, ViewGroup parent) {
						View view =super.getView(position, convertView, parent);

						TextView textView=(TextView) view.findViewById(android.R.id.text1);

						textView.setTextColor(Color.WHITE);

						return view;
					}
			};
			globalRatingListView.setAdapter(adapterGlb);
			//TAB#1
			tabHost.addTab(tabHost.newTabSpec(LIST_GLOBAL_TAG1)
					.setIndicator(LIST_GLOBAL_TAG1)
					.setContent(new TabContentFactory() {
						
						@Override
						public View createTabContent(String arg) {
							// Returns the existing list views rather than new ones, so the
							// adapters stay attached.
							return globalRatingListView;
						}
					}));
			
			//Tab#2
			tabHost.addTab(tabHost.newTabSpec(LIST_DAILY_TAG2)
					.setIndicator(LIST_DAILY_TAG2)
					.setContent(new TabContentFactory() {
	
						@Override
						public View createTabContent(String arg0) {
							return dailyRatingListView2;
						}
					}));
		}
	}

	/**
	 * Reads rank and score as ints, then each leader object in top5, where every key is a name and
	 * its value is the score. For example, rank 3, score 40 and leaders {"A":50} give "My Rank :
	 * 3\t\tScore : 40", then the header, then "A\t\t50".
	 */
	private String[] parseStandingsObj(JSONObject rankObj) {
		// Seven rows: the rank/score line, the header line, then up to five leaderboard rows.
		// Only the filled rows are returned.
		String[] retVal = new String[7];

		int elemIndex = 0;
		// On any exception the rows built so far are returned. A missing score leaves none, a
		// missing top5 leaves two, and a sixth name overruns the seven slots, so the rows stop at
		// seven.
		try {
			String userRank = "My Rank : ";
			userRank += rankObj.getInt(RANK_ID);
			String userScore = "Score : ";
			userScore += rankObj.getInt(SCORE_ID);
			retVal[elemIndex] = userRank+"\t\t"+userScore;
			elemIndex++;
			retVal[elemIndex] = "LEADERBOARD \t TOP-5";
			elemIndex++;
			JSONArray top5Obj = rankObj.getJSONArray(TOP5_ID);

			for (int index = 0;index < top5Obj.length(); index++) {
				// The cast throws if an element is not an object, which ends parsing as described
				// above.
				JSONObject topper = (JSONObject) top5Obj.get(index);
				Iterator<String> iter = topper.keys();
				while(iter.hasNext()) {
					String name = iter.next();
					int score = topper.getInt(name);
					retVal[elemIndex] = name+"\t\t"+score;
					elemIndex++;
				}
			}
			return Arrays.copyOf(retVal, elemIndex);
		} catch (Exception e) {
		}
		return Arrays.copyOf(retVal, elemIndex);
	}
}
