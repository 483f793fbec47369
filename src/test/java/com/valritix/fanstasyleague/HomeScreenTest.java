/*
 * Builds the home activity under Robolectric and checks each labelled button in turn. Screens.tap
 * clicks the view by its text and idles the main looper, so the next started intent can be read
 * before each check.
 */
package com.valritix.fanstasyleague;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Test
	public void eachButtonOpensItsScreen() {
		Activity home = Robolectric.buildActivity(FanstasyLeagueActivity.class).setup().get();

		Screens.tap(home, "Your Standings");
		// getNextStartedActivity takes the intent off the shadow's queue, so each assertion sees
		// only the start caused by the tap just before it.
		assertEquals(DisplayStandingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		Screens.tap(home, "Select Your Team");
		assertEquals(GFL_SelectPlayersActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		Screens.tap(home, "Selected Players");
		assertEquals(DispHistSelPlayers.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
