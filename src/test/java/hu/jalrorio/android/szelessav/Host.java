package hu.jalrorio.android.szelessav;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The host's part, for the start and the tests: the phone, launching and following activities, touches, the main looper. */
final class Host {
	static final String IMEI = "356938035643809";
	static final String OPERATOR_ID = "21630";
	static final String APN = "internet.example";

	private Host() { }

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The phone's state: identity, operator, a connected mobile network with the given APN, network type and GSM cell. */
	static void phone(String apn, int networkType) {
		shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowTelephonyManager telephony = shadowOf(app().getSystemService(TelephonyManager.class));
		telephony.setDeviceId(IMEI);
		telephony.setNetworkOperator(OPERATOR_ID);
		telephony.setNetworkOperatorName("Netbox");
		telephony.setNetworkType(networkType);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4120, 27440068);
		telephony.setCellLocation(cell);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
				networkType, true, NetworkInfo.State.CONNECTED);
		shadowOf(mobile).setExtraInfo(apn);
		shadowOf(app().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
	}

	/** A fix of the given provider, handed to whoever listens for it. */
	static void fix(String provider, double latitude, double longitude, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
	}

	/** A GSM signal strength (rssi in dBm), handed to the phone-state listeners. */
	static void signal(int rssi) {
		CellSignalStrengthGsm gsm = ReflectionHelpers.callConstructor(CellSignalStrengthGsm.class,
				ClassParameter.from(int.class, rssi), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, Integer.MAX_VALUE));
		shadowOf(app().getSystemService(TelephonyManager.class)).setSignalStrength(
				SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(gsm)).build());
	}

	/** Starts the activity that the manifest's MAIN/LAUNCHER intent names. */
	static ActivityController<? extends Activity> launch() {
		return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	/** Starts the activity that the app asked for last, or returns null when it asked for none. */
	static ActivityController<? extends Activity> follow() {
		Intent next = shadowOf(app()).getNextStartedActivity();
		return next == null ? null : start(next);
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> start(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A finger put down on the middle of the view and lifted there. */
	static void touch(View view) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Runs the main looper, with the clock going on, until the condition holds. */
	static void runUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in time");
			step();
		}
	}

	/** Lets 100 ms pass on the main looper, and a little real time for the app's threads. */
	static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
