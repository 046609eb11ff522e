/*
 * Checks the splash and index screens under Robolectric: the package list from the servers, the
 * saved choice, the start, exit and info controls, and the toasts and alerts for failures. Most
 * tests get the screen from AppTest.index(), which returns only once the package spinner is
 * visible, so the session request has already been answered. Tests that expect no such answer
 * build the activity directly instead. Package IDs N201, N202 and N203 map to spinner positions 0,
 * 1 and 2, and position 0 is Netbox S.
 */
package hu.jalrorio.android.szelessav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.Spinner;

import hu.jalrorio.android.szelessav.data.NSNPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import example.StandInServer;

public class IndexTest extends AppTest {

	/**
	 * Opens the same preferences file in which the index screen stores the chosen package ID.
	 */
	private static SharedPreferences prefs() {
		return Host.app().getSharedPreferences(ActivitySzelessavIndex.PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Test
	public void splashEndsByStartingTheIndexScreen() {
		Activity splash = Host.launch().get();
		assertTrue(splash instanceof ActivitySzelessavSplash);
		// The splash finishes without any touch; the test only reads the intent it asked for and
		// does not follow it.
		Host.runUntil(splash::isFinishing);
		assertEquals(ActivitySzelessavIndex.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void packageListPreselectsTheSavedPackage() {
		// N202 is the second package, so position 1 and "Netbox M" are expected, and no choice
		// dialog is left showing.
		prefs().edit().putString(ActivitySzelessavIndex.PACKAGEID_NAME, "N202").commit();
		Spinner spinner = index().findViewById(R.id.spinnerSelectPackage);
		assertEquals(3, spinner.getCount());
		assertEquals("Netbox M", spinner.getSelectedItem());
		assertEquals(1, NSNPreferences.SelectedOperatorPackage);
		// The session hash is expected to hold 32 characters once the list is shown.
		assertEquals(32, NSNPreferences.SESSION_HASH.length());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void packageListAsksForAChoiceWhenNoneWasSaved() {
		index();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(string(R.string.txt_selectpackage), shadowOf(alert).getMessage());
	}

	@Test
	public void startButtonSavesTheChosenPackageAndOpensTheMeasurement() {
		ActivitySzelessavIndex index = index();
		((Spinner) index.findViewById(R.id.spinnerSelectPackage)).setSelection(2);
		// One step lets the spinner's selection listener run before the touch, so position 2 is
		// saved as N203.
		Host.step();
		Host.touch(index.findViewById(R.id.imageButtonStartMeasurement));
		assertEquals("N203", prefs().getString(ActivitySzelessavIndex.PACKAGEID_NAME, ""));
		assertEquals(ActivitySzelessavMeasurement.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
		assertTrue(index.isFinishing());
	}

	@Test
	public void withTheServerDownThereIsNoSessionToStart() {
		StandInServer.stop();
		// Built directly, because index() would wait for a spinner that this test does not expect
		// to appear.
		ActivitySzelessavIndex index = Robolectric.buildActivity(ActivitySzelessavIndex.class).setup().get();
		Host.runUntil(() -> ShadowToast.showedToast(string(R.string.error_nonetwork)));
		Host.touch(index.findViewById(R.id.imageButtonStartMeasurement));
		// Without a session hash, the start button only shows a toast and starts nothing.
		assertEquals(string(R.string.error_hashempty), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(index).getNextStartedActivity());
	}

	@Test
	public void infosMenuShowsApnHashAndPackage() {
		ActivitySzelessavIndex index = index();
		RoboMenu menu = new RoboMenu(index);
		index.onCreateOptionsMenu(menu);
		assertEquals(string(R.string.btn_infos), menu.findItem(R.id.menu_infos).getTitle());
		shadowOf(index).clickMenuItem(R.id.menu_infos);
		// Nothing was saved, so the default position 0, Netbox S, is the package that is expected
		// to be reported.
		assertEquals("Információk:\nOperátor APN: " + Host.APN + "\nKapott HASH: " + NSNPreferences.SESSION_HASH
				+ "\nVálasztott csomag: Netbox S", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitButtonFinishesTheIndexScreen() {
		ActivitySzelessavIndex index = index();
		Host.touch(index.findViewById(R.id.imageButtonExit));
		assertTrue(index.isFinishing());
	}

	@Test
	public void withoutMobileDataAnAlertsOkFinishes() {
		// An empty APN counts as having no mobile data, and the alert is already up when setup
		// returns, before any looper step.
		Host.phone("", TelephonyManager.NETWORK_TYPE_HSDPA);
		ActivitySzelessavIndex index = Robolectric.buildActivity(ActivitySzelessavIndex.class).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.error_nonetwork), shadowOf(alert).getMessage());
		// Ok is the neutral button; one step lets its click reach the point where the activity is
		// finishing.
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.step();
		assertTrue(index.isFinishing());
	}

	@Test
	public void anAnswerThatIsNotTheJsonIsShown() {
		// The servers return something other than the package JSON for an unknown operator code,
		// and the toast is expected to show it with the code.
		shadowOf(Host.app().getSystemService(TelephonyManager.class)).setNetworkOperator("99999");
		Robolectric.buildActivity(ActivitySzelessavIndex.class).setup();
		Host.runUntil(() -> ShadowToast.showedToast("Ismeretlen operátor: 99999"));
	}

	@Test
	public void a2gNetworkIsWarnedAbout() {
		// EDGE is treated as a 2G network, so the warning toast is expected by the time the list
		// shows.
		Host.phone(Host.APN, TelephonyManager.NETWORK_TYPE_EDGE);
		index();
		assertTrue(ShadowToast.showedToast(string(R.string.txt_2gnetworkspeed)));
	}
}
