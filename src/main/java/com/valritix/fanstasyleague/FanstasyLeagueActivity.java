/*
 * Home screen whose buttons open the standings, team selection and selection history screens.
 * onCreate adds PlaceholderFragment only when there is no saved state. getStandings and httpResult
 * form a second standings path. The reply is parsed with parseStandingsObj into globalStanding,
 * matchDates and dailyStandings, which are then sent as extras to DisplayStandingsActivity.
 */
package com.valritix.fanstasyleague;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FanstasyLeagueActivity extends ActionBarActivity  implements AsyncHttpResponse{
	
	/**
	 * Reply keys, the same as those read by DisplayStandingsActivity.
	 */
	private static final String GLOBAL_ID="GLOBAL";
	private static final String RANK_ID="rank";
	private static final String SCORE_ID="score";
	private static final String TOP5_ID="top5";
	
	String[] matchDates = null;
	String[][] dailyStandings= null;
	String[] globalStanding= null;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_fanstasy_league);
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would create a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
			.add(R.id.container, new PlaceholderFragment())
			.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.fanstasy_league, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void getStandings() {
		
		TelephonyManager telephonyManager = 
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// The device ID forms the request path; this activity receives the reply, and the spinner
		// stays on until httpResult runs.
		String imei = telephonyManager.getDeviceId();
		String getStandingsRequest = "standings/"+imei;
		HttpClient restExecutor = new HttpClient(getStandingsRequest,HttpClient.GET,this);
		this.setProgressBarIndeterminateVisibility(true);
		restExecutor.execute();
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_fanstasy_league, container, false);
			return rootView;
		}
	}

	/**
	 * The View parameter matches the signature Android requires for a click handler named in a
	 * layout's onClick attribute.
	 */
	public void DisplayYourStandingsActivity(View view) {
		Intent intent1 = new Intent(this,DisplayStandingsActivity.class);
		startActivity(intent1);
	}
	
	public void DisplaySelectYourTeamActivity(View view) {
		Intent intent3 = new Intent(this,GFL_SelectPlayersActivity.class);
		startActivity(intent3);
	}
	
	public void DisplaySelectedPlayersActivity(View view) {
		Intent intent1 = new Intent(this,DispHistSelPlayers.class);
        startActivity(intent1);
	}
	
	/**
	 * Uses the same row format as DisplayStandingsActivity's version, except for the "Rank : "
	 * label and the plain "LEADERBOARD" header. It returns the seven-slot array untrimmed, so
	 * three leaders fill slots 0 to 4 and leave 5 and 6 null. On an exception, the partly filled
	 * array is returned.
	 */
	private String[] parseStandingsObj(JSONObject rankObj) {
		String[] retVal = new String[7];
		
		int elemIndex = 0;
		try {
			String userRank = "Rank : ";
			userRank += rankObj.getInt(RANK_ID);
			String userScore = "Score : ";
			userScore += rankObj.getInt(SCORE_ID);
			retVal[elemIndex] = userRank+"\t\t"+userScore;
			elemIndex++;
			retVal[elemIndex] = "LEADERBOARD";
			elemIndex++;
			JSONArray top5Obj = rankObj.getJSONArray(TOP5_ID);
			
			for (int index = 0;index < top5Obj.length(); index++) {
				JSONObject topper = (JSONObject) top5Obj.get(index);
				Iterator<String> iter = topper.keys();
				while(iter.hasNext()) {
					String name = iter.next();
					int score = topper.getInt(name);
					retVal[elemIndex] = name+"\t\t"+score;
					elemIndex++;
				}
			}
			return retVal;
		} catch (Exception e) {
		}
		return retVal;
	}

	@Override
	public void httpResult(String result, int statusCode) {
		 this.setProgressBarIndeterminateVisibility(false);
		// Only 200 and 201 go on to parse the reply and open the standings screen.
		if(statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
			Toast.makeText(getApplicationContext(), "error from server", Toast.LENGTH_LONG).show();
		} else {
			try {
				JSONObject jsonSrvRsp = new JSONObject(result);
				JSONObject gObj = jsonSrvRsp.getJSONObject(GLOBAL_ID);
			    globalStanding =  parseStandingsObj(gObj); 
				// Keys are taken in the JSONObject's iteration order, without the sorting that
				// DisplayStandingsActivity applies.
				Iterator<String> iter = jsonSrvRsp.keys();
				// GLOBAL plus two dates gives a length of 3, so both arrays hold 2 entries.
				matchDates = new String[jsonSrvRsp.length()-1];
				dailyStandings = new String[jsonSrvRsp.length()-1][];
				int dateIndex = 0;
				while(iter.hasNext()) {
					String date = iter.next();
					 if(!date.equalsIgnoreCase(GLOBAL_ID)){
						 matchDates[dateIndex] = date;
						 dailyStandings[dateIndex++] = parseStandingsObj(jsonSrvRsp.getJSONObject(date));
					 }

				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs even after a JSON failure, so the extras may be null or only partly filled.
			Intent i = new Intent(getApplicationContext(), DisplayStandingsActivity.class);
			
			// The receiving screen gets these under the keys "global_standings", "dates" and
			// "daily standings".
			i.putExtra("global_standings",globalStanding);
			i.putExtra("dates",matchDates);
			i.putExtra("daily standings",dailyStandings);
			startActivity(i); 
		}
		
	}
}
