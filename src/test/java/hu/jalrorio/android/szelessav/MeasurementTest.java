/*
 * Runs the measurement screen end to end against StandInServer and checks the recorded result map,
 * the transfer log and the texts on screen. Every test except the last reaches the screen through
 * AppTest.measurement(), which picks a package on the index screen and then follows the started
 * intent. untilDone waits for two conditions together, the server's result count and the done
 * image, because the result is posted before the screen finishes updating. Some tests call the
 * activity's callbacks directly so they can drive one step of the chain, such as a session answer
 * or an upload completion, without going through the network. The speed expectations come from the
 * package's expected rates, 3.6 down and 1.0 up for Netbox S.
 */
package hu.jalrorio.android.szelessav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.location.LocationManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hu.jalrorio.android.szelessav.data.NSNPreferences;
import hu.jalrorio.android.szelessav.network.NSNMeasurementManager;
import hu.jalrorio.android.szelessav.network.NSNNetworkManager;
import hu.jalrorio.android.szelessav.telephony.NSNTelephonyService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import example.StandInServer;

public class MeasurementTest extends AppTest {

	private static final String THANKS = "Köszönjük, a mérés eredményét rögzítettük.";

	/**
	 * Both conditions must hold together; the result count alone can be reached before the done
	 * image turns visible.
	 */
	private static void untilDone(Activity measurement, int results) {
		Host.runUntil(() -> StandInServer.results().size() == results
				&& measurement.findViewById(R.id.imageViewDone).getVisibility() == View.VISIBLE);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the text the screen is expected to show, with the expected speed, the measured speed
	 * and the percentage joined by single spaces.
	 */
	private static String rate(double expected, double measured, double rate) {
		return string(R.string.lbl_expected) + " " + expected + " " + string(R.string.lbl_measured) + " " + measured + " "
				+ string(R.string.lbl_rate) + " " + rate + " %";
	}

	@Test
	public void aWholeMeasurementIsRecordedAndRated() {
		Activity measurement = measurement().get();
		// The first line of this text is expected to name the selected package.
		assertTrue(text(measurement, R.id.textViewPackageIP).startsWith("Netbox S\n"));
		untilDone(measurement, 1);
		Map<String, String> result = StandInServer.results().get(0);
		assertEquals(NSNPreferences.SESSION_HASH, result.get("hash"));
		assertEquals(Host.IMEI, result.get("imei"));
		assertEquals(Host.APN, result.get("opid"));
		assertEquals("N201", result.get("szolgid"));
		// The phone's cell ID 27440068 is expected to keep only its low 16 bits: 27440068 − 418 ×
		// 65536 = 46020.
		assertEquals("46020", result.get("cellid"));
		assertEquals("4120", result.get("lac"));
		assertEquals("NETWORK_TYPE_HSDPA", result.get("networktype"));
		assertTrue(result.containsKey("latency10"));
		// Each transfer appears twice in the log, for the test pass and for the measured pass, and
		// at these speeds the largest file and upload size are used.
		assertEquals(2, Collections.frequency(StandInServer.transfers(), "/speedtest/random750x750.jpg"));
		assertEquals(2, Collections.frequency(StandInServer.transfers(), "/upload.nof 524288"));

		double down = Double.parseDouble(result.get("down_speed")), up = Double.parseDouble(result.get("up_speed"));
		// The rate is measured divided by expected, stored as hundredths of a percent; for
		// example, down 1.8 gives round(1.8 / 3.6 × 10000) = 5000, shown as 50.0 %.
		long downRate = Math.round(down / 3.6 * 10000), upRate = Math.round(up / 1.0 * 10000);
		assertEquals(rate(3.6, down, downRate / 100.0), text(measurement, R.id.textViewDownloadSpeed));
		assertEquals(rate(1.0, up, upRate / 100.0), text(measurement, R.id.textViewUploadSpeed));
		// The summary is the mean of the two percentages; for example, 50.0 % and 100.0 % give
		// (5000 + 10000) / 100.0 / 2.0 = 75.0 %.
		assertEquals(string(R.string.lbl_sumrate) + " " + (downRate + upRate) / 100.0 / 2.0 + " %", text(measurement, R.id.textViewFinalResult));
		assertEquals(View.VISIBLE, measurement.findViewById(R.id.imageButtonNewMeasurement).getVisibility());
		assertEquals(THANKS, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewMeasurementOpensANewSessionAndMeasuresAgain() {
		Activity measurement = measurement().get();
		untilDone(measurement, 1);
		String firstHash = NSNPreferences.SESSION_HASH;
		Host.touch(measurement.findViewById(R.id.imageButtonNewMeasurement));
		ViewGroup layout = measurement.findViewById(R.id.layoutMeasurement);
		// After a new measurement, the progress bars are expected to sit back at positions 3, 6
		// and 9 of the layout, each before its own result row.
		assertSame(measurement.findViewById(R.id.progressBarPing), layout.getChildAt(3));
		assertSame(measurement.findViewById(R.id.progressBarDownload), layout.getChildAt(6));
		assertSame(measurement.findViewById(R.id.progressBarUpload), layout.getChildAt(9));
		assertEquals(View.INVISIBLE, measurement.findViewById(R.id.imageViewDone).getVisibility());
		assertEquals(string(R.string.txt_startnewmeasurement), ShadowToast.getTextOfLatestToast());
		untilDone(measurement, 2);
		// A new measurement asks for a new session, so the second result carries a different hash,
		// and it is the one now held in NSNPreferences.
		assertNotEquals(firstHash, StandInServer.results().get(1).get("hash"));
		assertEquals(NSNPreferences.SESSION_HASH, StandInServer.results().get(1).get("hash"));
	}

	@Test
	public void aBadAnswerToTheNewSessionIsShown() {
		ActivitySzelessavMeasurement measurement = (ActivitySzelessavMeasurement) measurement().get();
		// on a thread of its own, as the network manager answers
		new Thread(() -> measurement.responseArrived("Szerverhiba", NSNNetworkManager.EMessage_GetHash)).start();
		// A non-JSON answer to the session request is expected to produce the failure toast and no
		// crash.
		Host.runUntil(() -> ShadowToast.showedToast(string(R.string.error_failednewmeasurement)));
	}

	@Test
	public void theLastFixPreferringGpsAndTheSignalStrengthGoIntoTheResult() {
		Activity measurement = measurement().get();
		Host.signal(-73);
		// The network fix that arrives after the GPS fix must not replace it; only the GPS values
		// are expected in the result.
		Host.fix(LocationManager.NETWORK_PROVIDER, 47.1, 19.1, 900f);
		Host.fix(LocationManager.GPS_PROVIDER, 47.4979, 19.0402, 8f);
		Host.fix(LocationManager.NETWORK_PROVIDER, 47.2, 19.2, 500f);
		untilDone(measurement, 1);
		Map<String, String> result = StandInServer.results().get(0);
		assertEquals("47.4979", result.get("lat"));
		assertEquals("19.0402", result.get("lon"));
		assertEquals("8.0", result.get("accuracy"));
		// −73 dBm is expected as 20, which matches the GSM ASU scale: (−73 + 113) / 2 = 20.
		assertEquals("20", result.get("rssi"));
	}

	@Test
	public void leftWhileUploadingTheResultEndsAndANewMeasurementListensAgain() throws IOException {
		ActivityController<? extends Activity> controller = measurement();
		ActivitySzelessavMeasurement measurement = (ActivitySzelessavMeasurement) controller.get();
		untilDone(measurement, 1);
		StandInServer.stop();
		// the results server takes the result once more, and answers only when the user has left
		try (ServerSocket results = new ServerSocket(80, 1, InetAddress.getLoopbackAddress())) {
			// Calling the upload completion directly starts another result upload, and that upload
			// puts up the dialog read on the next line.
			measurement.uploadMeasurementCompleted(1.0, NSNMeasurementManager.EMessage_Upload);
			Dialog uploading = ShadowDialog.getLatestDialog();
			// accept() blocks until the app connects, so the screen is stopped while the request
			// is still waiting for its answer.
			try (Socket upload = results.accept()) {
				controller.pause().stop();
				upload.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nOk".getBytes(StandardCharsets.US_ASCII));
				// The dialog must close even though the activity was stopped before the answer
				// came.
				Host.runUntil(() -> !uploading.isShowing());
			}
		}
		// After the restart, a new signal and a new fix must still reach the result, which shows
		// that the listeners were registered again.
		controller.restart().resume();
		StandInServer.start();
		Host.signal(-73);
		Host.fix(LocationManager.GPS_PROVIDER, 47.4979, 19.0402, 8f);
		Host.touch(measurement.findViewById(R.id.imageButtonNewMeasurement));
		untilDone(measurement, 1);
		Map<String, String> result = StandInServer.results().get(0);
		assertEquals("20", result.get("rssi"));
		assertEquals("47.4979", result.get("lat"));
		assertEquals(Host.APN, result.get("opid"));
		assertEquals("NETWORK_TYPE_HSDPA", result.get("networktype"));
	}

	@Test
	public void exitStopsListeningAndMeasuring() {
		ActivityController<? extends Activity> controller = measurement();
		Activity measurement = controller.get();
		// The instance is taken before the exit so the check below can see that stopping replaced
		// the singleton.
		NSNTelephonyService telephony = NSNTelephonyService.getInstance(measurement);
		Host.touch(measurement.findViewById(R.id.imageButtonExitFromMeasurement));
		assertTrue(measurement.isFinishing());
		controller.pause().stop();
		assertTrue(shadowOf(measurement.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
		// Both the location listeners and the phone-state listeners are expected to be removed
		// once the activity has stopped.
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(measurement.getSystemService(TelephonyManager.class)).getEventFlags());
		assertNotSame(telephony, NSNTelephonyService.getInstance(measurement));
		// unstopped, a whole measurement takes some 15 steps here
		for (int i = 0; i < 50; i++) Host.step();
		assertTrue(StandInServer.results().isEmpty());
		// No result is posted, and the upload speed row never becomes visible.
		assertEquals(View.INVISIBLE, measurement.findViewById(R.id.textViewUploadSpeed).getVisibility());
	}

	@Test
	public void theFirstSpeedsChooseTheFileAndUploadSizeOfTheSecond() throws InterruptedException {
		index();
		// created only: the main looper does not run, so its own chain stops after the ping
		ActivitySzelessavMeasurement measurement = Robolectric.buildActivity(ActivitySzelessavMeasurement.class).create().get();
		// Each pair straddles a threshold: 1.8 still picks the 500 file while 1.79 drops to 350,
		// and 0.5 still picks 237074 while 0.49 drops to 115074.
		for (double speed : new double[] {3.6, 1.8, 1.79}) measurement.downloadMeasurementCompleted(speed, NSNMeasurementManager.EMessage_TestDownload);
		for (double speed : new double[] {1.0, 0.5, 0.49}) measurement.uploadMeasurementCompleted(speed, NSNMeasurementManager.EMessage_TestUpload);
		List<String> transfers = StandInServer.transfers();
		// Waits up to 500 × 20 ms = 10 s for all 12 transfers: 6 kinds, each made twice.
		for (int i = 0; i < 500 && transfers.size() < 12; i++) Thread.sleep(20);
		for (String transfer : new String[] {"/speedtest/random750x750.jpg", "/speedtest/random500x500.jpg", "/speedtest/random350x350.jpg",
				"/upload.nof 524288", "/upload.nof 237074", "/upload.nof 115074"}) {
			assertEquals(transfer, 2, Collections.frequency(transfers, transfer));
		}
	}
}
