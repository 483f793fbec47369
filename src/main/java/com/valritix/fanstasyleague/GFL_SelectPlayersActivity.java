/*
 * Lets the user pick eleven players through pairs of spinners, turns each chosen name into an id
 * from the bundled players.props asset, and posts the ids to the backend through HttpClient.
 * onCreate must load the properties and build the eleven Player helpers before
 * RegisterAndDisplaySelectedPlayers runs, since that method reads both. The activity passes itself
 * as the AsyncHttpResponse callback, so httpResult gets the server reply on the UI thread. It
 * shows the outcome and, when the selection is recorded, opens DisplaySelectedPlayers with the
 * player list the server returned.
 */
package com.valritix.fanstasyleague;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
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
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GFL_SelectPlayersActivity extends ActionBarActivity implements AsyncHttpResponse
{
    private Context context;
	
	/**
	 * Maps player display names to the ids sent to the server. It stays empty if the asset fails
	 * to open, because the IOException is only logged.
	 */
	Properties prop = new Properties();
	/**
	 * Filled in on-screen order, player1 through player11, so index i holds the id for row i+1.
	 */
	String[] PlayerIdList = null;
	/**
	 * Holds the server's "msg" text from the last reply that parsed.
	 */
	private String msg = null ;
	/**
	 * Holds the "players" array from a reply that reported the selection as recorded.
	 */
	private JSONArray  playerList = null;        
	
	private View myView;
	/**
	 * JSON keys read from the server response in httpResult.
	 */
	private  static final String MSG_ID = "msg";
	private  static final String PLAYERS_LIST_ID = "players";
	
	/**
	 * Each Player wraps the two spinners of one row; PlayerN uses layout ids playerN and
	 * playerN_sp2.
	 */
	public Player Player1;
    public Player Player2;
    public Player Player3;
    public Player Player4;
    public Player Player5;
    public Player Player6;
    public Player Player7;
    public Player Player8;
    public Player Player9;
    public Player Player10;
    public Player Player11;
    public int Pid1 ;
    public static String Piddummy1 ;
    public int Pid3 ;
    public int Pid4 ;
    public int Pid5 ;
    public int Pid6 ;
    public int Pid7 ;
    public int Pid8 ;
    public int Pid9 ;
    public int Pid10 ;
    public int Pid11 ;
    public int Pid2 ;
    /**
     * Static, so the names from the last submit stay reachable through the class after this
     * activity instance is gone; every submit overwrites them.
     */
    public static String player1 ;
    public static String player2 ;
    public static String player3 ;
    public static String player4 ;
    public static String player5 ;
    public static String player6 ;
    public static String player7 ;
    public static String player8 ;
    public static String player9 ;
    public static String player10 ;
    public static String player11 ;
        
    
    AlertDialogManager alert = new AlertDialogManager();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView; it enables the progress spinner that is shown
		// during the HTTP call.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		context = this;
		setContentView(R.layout.activity_gfl__select_players);
		
		try 
		{
			Resources resources = this.getResources();
			AssetManager assetManager = resources.getAssets();
			InputStream inputStream = assetManager.open("players.props");
			prop.load(inputStream);
			inputStream.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}		
		
        // Each row's Player gets the context and both of that row's spinners, and
        // SelectCountrySpinner is called once for it right after it is built.
        Player1 = new Player(context, (Spinner) findViewById(R.id.player1),(Spinner) findViewById(R.id.player1_sp2));
        Player1.SelectCountrySpinner();
        
        Player2 = new Player(context, (Spinner) findViewById(R.id.player2),(Spinner) findViewById(R.id.player2_sp2));
        Player2.SelectCountrySpinner();
        
        Player3 = new Player(context, (Spinner) findViewById(R.id.player3),(Spinner) findViewById(R.id.player3_sp2));
        Player3.SelectCountrySpinner();
        
        Player4 = new Player(context, (Spinner) findViewById(R.id.player4),(Spinner) findViewById(R.id.player4_sp2));
        Player4.SelectCountrySpinner();
        
        Player5 = new Player(context, (Spinner) findViewById(R.id.player5),(Spinner) findViewById(R.id.player5_sp2));
        Player5.SelectCountrySpinner();
        
        Player6 = new Player(context, (Spinner) findViewById(R.id.player6),(Spinner) findViewById(R.id.player6_sp2));
        Player6.SelectCountrySpinner();
        
        Player7 = new Player(context, (Spinner) findViewById(R.id.player7),(Spinner) findViewById(R.id.player7_sp2));
        Player7.SelectCountrySpinner();
        
        Player8 = new Player(context, (Spinner) findViewById(R.id.player8),(Spinner) findViewById(R.id.player8_sp2));
        Player8.SelectCountrySpinner();
        
        Player9 = new Player(context, (Spinner) findViewById(R.id.player9),(Spinner) findViewById(R.id.player9_sp2));
        Player9.SelectCountrySpinner();
        
        Player10 = new Player(context, (Spinner) findViewById(R.id.player10),(Spinner) findViewById(R.id.player10_sp2));
        Player10.SelectCountrySpinner();
        
        Player11 = new Player(context, (Spinner) findViewById(R.id.player11),(Spinner) findViewById(R.id.player11_sp2));
        Player11.SelectCountrySpinner();

        
		// Adds the fragment only on a fresh start, because after recreation the fragment manager
		// restores the existing one and adding again would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gfl__select_players, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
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
			View rootView = inflater.inflate(
					R.layout.fragment_gfl__select_players, container, false);
			return rootView;
		}
	}
	
	/**
	 * Takes the clicked View, the signature of a layout click handler. A name equal to "Player" in
	 * any letter case counts as not chosen, and a single such row blocks the request and shows a
	 * toast instead.
	 */
	public void RegisterAndDisplaySelectedPlayers(View view)
	{		
		this.player1 = Player1.GetPlayerName(); 
		this.player2 = Player2.GetPlayerName(); 
		this.player3 = Player3.GetPlayerName(); 
		this.player4 = Player4.GetPlayerName(); 
		this.player5 = Player5.GetPlayerName(); 
		this.player6 = Player6.GetPlayerName(); 
		this.player7 = Player7.GetPlayerName(); 
		this.player8 = Player8.GetPlayerName(); 
		this.player9 = Player9.GetPlayerName(); 
		this.player10 = Player10.GetPlayerName(); 
		this.player11 = Player11.GetPlayerName(); 
		
		if((!player1.equalsIgnoreCase("Player")) &&	
				(!player2.equalsIgnoreCase("Player")) && 
				(!player3.equalsIgnoreCase("Player")) && 
				(!player4.equalsIgnoreCase("Player")) && 
				(!player5.equalsIgnoreCase("Player")) && 
				(!player6.equalsIgnoreCase("Player")) &&  
				(!player9.equalsIgnoreCase("Player")) && 
				(!player8.equalsIgnoreCase("Player")) && 
				(!player7.equalsIgnoreCase("Player")) && 
				(!player10.equalsIgnoreCase("Player")) && 
				(!player11.equalsIgnoreCase("Player")))
		{
		
		// Looks up each chosen name in players.props, keeping row order, so the ids line up with
		// player1 to player11.
		PlayerIdList = new String[]{
				prop.getProperty(player1),
				prop.getProperty(player2),
				prop.getProperty(player3),
				prop.getProperty(player4),
				prop.getProperty(player5),
				prop.getProperty(player6),
				prop.getProperty(player7),
				prop.getProperty(player8),
				prop.getProperty(player9),
				prop.getProperty(player10),
				prop.getProperty(player11)};
		
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		String imei = telephonyManager.getDeviceId();
		
		// The device id becomes the last path segment, so the request goes to the HttpClient
		// prefix plus "select/" and that id.
		String RequestCreatePostPlayers = "select/" + imei;
		HttpClient restExecutor = new HttpClient(RequestCreatePostPlayers,
				HttpClient.POST, this);
		// Joins the ids with commas and no quotes; for example ids 4, 17 and 23 would give
		// [4,17,23], which is sent as {"players":[4,17,23]}.
		StringBuffer pb = new StringBuffer ("[");

		for (int i = 0; i < PlayerIdList.length; i ++)
		{
			pb.append(PlayerIdList[i]);
			if (i != PlayerIdList.length - 1)
			{
				pb.append(",");
			}
		}
		pb.append("]");				
		restExecutor.setPayload("{\"players\":" + pb.toString() + "}");		
		// Show the refresh icon during the http call.
		setProgressBarIndeterminateVisibility(true);
		// Runs asynchronously; the reply arrives later in httpResult, so no code after this call
		// sees the response.
		restExecutor.execute();
		}
		else
		{
			Toast.makeText(getApplicationContext(),
					"Select all 11 players ",
					Toast.LENGTH_LONG).show();
		}		
				
	}

	/**
	 * Called from HttpClient.onPostExecute. Only 200 and 201 count as success; any other code,
	 * including the 500 HttpClient reports when the call threw, shows the network toast. A success
	 * status with a null body only hides the progress spinner.
	 */
	@Override
	public void httpResult(String response, int statusCode)
	{
		// Remove the refresh icon after the http call.
		setProgressBarIndeterminateVisibility(false);

		if ((statusCode != HttpURLConnection.HTTP_OK)
				&& (statusCode != HttpURLConnection.HTTP_CREATED))
		{
			Toast.makeText(getApplicationContext(),
					"Cannot register players, check your network connection",
					Toast.LENGTH_LONG).show();
			return;

		}
		else if (response != null)
		{	
			try  
	    	{
				// The reply must be a JSON object with a "msg" string; bad JSON or a missing key
				// goes to the catch, which shows the server-error toast.
				JSONObject jsonSrvRsp = new JSONObject(response);
				msg = jsonSrvRsp.getString(MSG_ID);					
			
				// The message is matched case-insensitively against two fixed phrases; any other
				// text falls through to the generic error toast.
				if(msg.equalsIgnoreCase("selection recorded successfully")){
					Toast.makeText(getApplicationContext(),
							"Player Registration for the day successful",
							Toast.LENGTH_LONG).show();
				Intent myIntent = new Intent(GFL_SelectPlayersActivity.this, DisplaySelectedPlayers.class);
				// A missing "players" array throws here, after the success toast, and the catch
				// then shows the server-error toast as well.
				playerList = jsonSrvRsp.getJSONArray(PLAYERS_LIST_ID);                		               		
        		String[] listp = new String[playerList.length()];
        		
        		for (int i = 0; i < playerList.length(); i++) 
        		{
            		try {
            			// An element that fails getString leaves its slot null instead of stopping
            			// the whole list.
            			listp[i] = playerList.getString(i);    				
    	
        			} 
            		catch (JSONException e) 
            		{
        				e.printStackTrace();					
        			} 
            		
        		}
        		// The names travel under the key "string-array", which the receiving activity must
        		// use to read them.
        		myIntent.putExtra("string-array", listp);
        		GFL_SelectPlayersActivity.this.startActivity(myIntent);    		
			}
				else if(msg.equalsIgnoreCase("selection for the day is closed"))
				{
					// The server's own message is shown in a dialog instead of a toast.
					alert.showAlertDialog(GFL_SelectPlayersActivity.this, "Message",
                            msg, false);
				}
				else
				{
					Toast.makeText(getApplicationContext(),
							"Server Error : Please try after sometime",
							Toast.LENGTH_LONG).show();
				}
	    	}
	    	catch( JSONException e) 
	    	{
	    		e.printStackTrace();
	    		Toast.makeText(getApplicationContext(),
	    				"Server Error : Please try after sometime",
	    				Toast.LENGTH_LONG).show();
	    	}	
		}
	}
}
