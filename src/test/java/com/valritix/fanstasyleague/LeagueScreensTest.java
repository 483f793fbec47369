/*
 * Drives the standings, team selection and history activities against the league server that
 * LeagueServer.start runs in this JVM from the league.json data. Each test sets a device id first,
 * because the expected rows and messages differ by device. Screens are opened through open, which
 * waits on Phone.awaitNetwork so list rows, toasts and dialogs reflect the reply. Server state is
 * shared by all tests: recorded selections stay in memory, and tests that change points or stop
 * the server restore it in finally.
 */
package com.valritix.fanstasyleague;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.LocalDate;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.LeagueServer;
import device.Phone;

/** The standings, team selection and history screens against the league server's stand-in. */
@RunWith(Phone.Runner.class)
public class LeagueScreensTest {

	/**
	 * pickTeam chooses TEAM[i] in row i+1, and elevenPicksAreRecordedAndListed expects the names
	 * back in this same order.
	 */
	private static final String[] TEAM = {"Arjun", "Liam", "Oliver", "Rohan", "Jack", "Harry", "Vikram", "Noah", "George", "Sanjay", "Ethan"};

	/**
	 * start returns the instance already running on later calls, so every test works against this
	 * one server and its in-memory selections.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		LeagueServer.start();
	}

	/**
	 * Sets the id the TelephonyManager shadow reports; the device-specific expectations in each
	 * test depend on it.
	 */
	private static void deviceId(String id) {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId(id);
	}

	/**
	 * Builds, creates and resumes the activity, then waits until AsyncTask's pool is idle so work
	 * started during setup has reached the screen.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		Phone.awaitNetwork();
		return screen;
	}

	@Test
	public void standingsShowTheLeagueAndEachDay() throws Exception {
		// league-member-3 totals 330 and only league-member-1 scores above it (652), so one member
		// above gives rank 2. The top rows follow by descending score.
		deviceId("league-member-3");
		DisplayStandingsActivity standings = open(DisplayStandingsActivity.class, null);
		assertEquals(Arrays.asList("My Rank : 2\t\tScore : 330", "LEADERBOARD \t TOP-5",
				"league-member-1\t\t652", "league-member-3\t\t330", "league-member-2\t\t326"),
				Screens.rows((ListView) standings.findViewById(R.id.list1)));

		// The daily tab is picked by tag; its date list is expected newest first.
		standings.getTabHost().setCurrentTabByTag("DAILY STANDINGS");
		ListView dates = (ListView) standings.findViewById(R.id.list2);
		assertEquals(Arrays.asList("2026-12-05", "2026-12-01"), Screens.rows(dates));
		// Row 1 is 2026-12-01; the intent this tap starts is then opened with open to read that
		// day's rows.
		Screens.tapRow(dates, 1);
		Intent day = shadowOf(standings).getNextStartedActivity();
		// a day with fewer than five members gives only its filled rows
		assertEquals(Arrays.asList("My Rank : 3\t\tScore : 0", "LEADERBOARD \t TOP-5",
				"league-member-2\t\t326", "league-member-1\t\t323"),
				Screens.rows((ListView) open(DispUserListbyDate.class, day).findViewById(R.id.list)));
	}

	/**
	 * For rows 1 to players, it picks a country and waits before reading the player spinner, then
	 * selects TEAM[i]. Finally it taps Register Players and waits for the reply.
	 */
	private GFL_SelectPlayersActivity pickTeam(int players) throws Exception {
		GFL_SelectPlayersActivity select = open(GFL_SelectPlayersActivity.class, null);
		String[] countries = select.getResources().getStringArray(R.array.countries);
		for (int i = 0; i < players; i++) {
			int place = i + 1;
			// Ids are looked up by name: playerN for the country spinner and playerN_sp2 for the
			// player spinner of row N.
			Spinner country = (Spinner) select.findViewById(select.getResources().getIdentifier("player" + place, "id", select.getPackageName()));
			// The modulo wraps when rows outnumber countries; with four countries, row 5 (i = 4)
			// picks index 0 again.
			country.setSelection(i % countries.length);
			Phone.awaitNetwork();
			Spinner player = (Spinner) select.findViewById(select.getResources().getIdentifier("player" + place + "_sp2", "id", select.getPackageName()));
			// No break: if a name repeats, the last match stays selected, and if it is absent the
			// spinner keeps its current item.
			for (int item = 0; item < player.getCount(); item++) {
				if (player.getItemAtPosition(item).equals(TEAM[i])) {
					player.setSelection(item);
				}
			}
		}
		Screens.tap(select, "Register Players");
		Phone.awaitNetwork();
		return select;
	}

	@Test
	public void elevenPicksAreRecordedAndListed() throws Exception {
		deviceId("picker");
		GFL_SelectPlayersActivity select = pickTeam(11);
		assertEquals("Player Registration for the day successful", ShadowToast.getTextOfLatestToast());
		Intent selected = shadowOf(select).getNextStartedActivity();
		// The names travel in row order under the string-array extra.
		assertArrayEquals(TEAM, selected.getStringArrayExtra("string-array"));
		assertEquals(Arrays.asList(TEAM), Screens.rows((ListView) open(DisplaySelectedPlayers.class, selected).findViewById(R.id.list)));

		DispHistSelPlayers history = open(DispHistSelPlayers.class, null);
		// Only today is expected, so the data must hold no other day for picker; the date matches
		// the LocalDate.now key the server records under.
		assertEquals(Arrays.asList(LocalDate.now().toString()), Screens.rows((ListView) history.findViewById(R.id.listView1)));
	}

	@Test
	public void fewerThanElevenPicksAreNotSent() throws Exception {
		deviceId("short-team");
		// Ten rows leave the eleventh spinner unset, so the shortfall toast shows and no activity
		// starts.
		GFL_SelectPlayersActivity select = pickTeam(10);
		assertEquals("Select all 11 players ", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(select).getNextStartedActivity());
	}

	@Test
	public void aDayWithPointsIsClosed() throws Exception {
		deviceId("late-picker");
		String today = LocalDate.now().toString();
		// The server's select closes a day as soon as points has that date, so an empty entry is
		// enough; finally removes it so later tests can register.
		LeagueServer.start().points.put(today, new JSONObject());
		try {
			GFL_SelectPlayersActivity select = pickTeam(11);
			assertEquals("selection for the day is closed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertNull(shadowOf(select).getNextStartedActivity());
		} finally {
			LeagueServer.start().points.remove(today);
		}
	}

	@Test
	public void historyListsDatesNewestFirstAndADaysPlayers() throws Exception {
		// Row 1 is the older day; its eleven names reach the next screen through the string-array
		// extra.
		deviceId("league-member-1");
		DispHistSelPlayers history = open(DispHistSelPlayers.class, null);
		ListView dates = (ListView) history.findViewById(R.id.listView1);
		assertEquals(Arrays.asList("2026-12-05", "2026-12-01"), Screens.rows(dates));
		Screens.tapRow(dates, 1);
		assertEquals(Arrays.asList("Arjun", "Rohan", "Vikram", "Sanjay", "Kiran", "Dev", "Liam", "Jack", "Noah", "Ethan", "Mason"),
				Arrays.asList(shadowOf(history).getNextStartedActivity().getStringArrayExtra("string-array")));
	}

	@Test
	public void noSelectionsGiveTheDialog() throws Exception {
		// A device with no selections gets only the no-selections message, which the screen shows
		// as a dialog.
		deviceId("newcomer");
		open(DispHistSelPlayers.class, null);
		assertEquals("you have no selections", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void noServerOrABodyThatIsNotStandingsGivesTheNetworkToast() throws Exception {
		deviceId("offline");
		// stop clears the running instance, so the start in finally rebuilds the server from
		// league.json, dropping selections recorded earlier.
		LeagueServer.stop();
		try {
			DisplayStandingsActivity standings = open(DisplayStandingsActivity.class, null);
			assertEquals("Check your network connection", ShadowToast.getTextOfLatestToast());

			// Clears the failed request's toast so the next check sees only one raised by
			// httpResult.
			ShadowToast.reset();
			// Feeds the handler a well-formed 200 body with no standings keys, which must also
			// give the network toast.
			standings.httpResult("{\"msg\":\"not found\"}", 200);
			assertEquals("Check your network connection", ShadowToast.getTextOfLatestToast());
		} finally {
			LeagueServer.start();
		}
	}
}
