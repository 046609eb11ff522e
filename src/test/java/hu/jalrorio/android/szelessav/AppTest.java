package hu.jalrorio.android.szelessav;

import android.app.Activity;
import android.telephony.TelephonyManager;
import android.view.View;

import hu.jalrorio.android.szelessav.data.NSNPreferences;
import hu.jalrorio.android.szelessav.telephony.NSNTelephonyService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import example.StandInServer;

/** Each test starts as a fresh process on a phone with mobile data, the stand-in servers up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void freshProcess() throws Exception {
		NSNPreferences.SESSION_HASH = "";
		NSNPreferences.optPackageNames.clear();
		NSNPreferences.optPackages.clear();
		NSNPreferences.SelectedOperatorPackage = 0;
		NSNTelephonyService.getInstance(Host.app()).stopTelephonyService();
		Host.phone(Host.APN, TelephonyManager.NETWORK_TYPE_HSDPA);
		StandInServer.start();
	}

	@After
	public void stopServers() {
		StandInServer.stop();
	}

	static String string(int id) {
		return Host.app().getString(id);
	}

	/** The index screen, as the splash starts it, once it has shown the packages. */
	static ActivitySzelessavIndex index() {
		ActivitySzelessavIndex index = Robolectric.buildActivity(ActivitySzelessavIndex.class).setup().get();
		Host.runUntil(() -> index.findViewById(R.id.spinnerSelectPackage).getVisibility() == View.VISIBLE);
		return index;
	}

	/** The measurement screen, started by a touch on the index screen's start button. */
	static ActivityController<? extends Activity> measurement() {
		ActivitySzelessavIndex index = index();
		Host.touch(index.findViewById(R.id.imageButtonStartMeasurement));
		return Host.follow();
	}
}
